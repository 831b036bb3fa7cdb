package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Brand = Color(0xFF00FFA3)
private val Amber = Color(0xFFFFB800)
private val Ink = Color(0xFFFFFFFF).copy(alpha = 0.9f)
private val Zinc400 = Color(0xFFA1A1AA)
private val Zinc500 = Color(0xFF71717A)
/**
 * 0x0D alpha is 13/255, about 5% white; the border below uses 0x0F, 15/255, about 6%.
 */
private val SeatIconBg = Color(0x0DFFFFFF)
private val SeatIconBorder = Color(0x0FFFFFFF)
private val Zinc300 = Color(0xFFD4D4D8)

/** Calm surface fill + outline. */
private val CalmSurface = Color.White.copy(alpha = 0.04f)
private val CalmOutline = Color.White.copy(alpha = 0.08f)

/**
 * A compact slot-action row — icon + caption + optional price + chevron.
 * Both actions share this anatomy so the safety affordance and the expansion
 * affordance are unambiguous, at lower visual weight than a full button.
 */
@Composable
private fun SlotActionRow(
    action: SlotAction,
    priceRub: Int?,
    stale: Boolean,
    onClick: () -> Unit,
) {
    val isOverflow = action is SlotAction.PayOverflow
    val isAddSeat = action is SlotAction.AddSeat
    // When free slots cover a pure-add, the row gets a neutral "free"
    // treatment — same anatomy, calm surface and outline, zinc-400 icon.
    val isFree = isAddSeat && (action as SlotAction.AddSeat).free > 0
    // Overflow (a real payment obligation) is amber; the add action is the
    // brand accent. A free add softens its icon to zinc-400.
    val accent = if (isOverflow) Amber else Brand
    // isFree implies AddSeat, so a free row never takes Amber; only its icon is muted, while the
    // price uses Zinc300.
    val iconTint = if (isFree) Zinc400 else accent

    // Fade the whole row while the seat data is stale.
    val rowAlpha by animateFloatAsState(
        targetValue = if (stale) 0.45f else 1f,
        animationSpec = tween(durationMillis = 250),
        label = "staleSlotAction",
    )

    // The alpha layer comes first so it fades the background, border and content together.
    // rowAlpha is read inside the layer block, so each animation frame redraws without
    // recomposing.
    val rowModifier = Modifier
        .graphicsLayer { alpha = rowAlpha }
        .fillMaxWidth()
        .defaultMinSize(minHeight = 52.dp)

    Row(
        modifier = rowModifier
            .clip(RoundedCornerShape(14.dp))
            .background(
                if (isFree) CalmSurface else accent.copy(alpha = 0.06f)
            )
            .border(
                1.dp,
                if (isFree) CalmOutline else accent.copy(alpha = 0.28f),
                RoundedCornerShape(14.dp),
            )
            .clickable(
                onClickLabel = if (stale) "обновить места" else null,
                onClick = onClick,
            )
            .padding(horizontal = 12.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(32.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(SeatIconBg)
                .border(
                    1.dp,
                    if (isFree) SeatIconBorder else accent.copy(alpha = 0.25f),
                    RoundedCornerShape(10.dp),
                ),
            contentAlignment = Alignment.Center,
        ) {
            // The icon is decorative because the title text beside it carries the meaning.
            Icon(
                imageVector = if (isOverflow) Icons.Outlined.ErrorOutline else Icons.Outlined.Add,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = iconTint,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                text = if (isOverflow) "Оплатить занятые места" else "Добавить место",
                color = Ink,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(2.dp))
            // This `when` has no else branch, so it compiles only while PayOverflow and AddSeat
            // cover every SlotAction.
            val caption = when (action) {
                is SlotAction.PayOverflow ->
                    "${slotWord(action.over)} сверх оплаченного · или отвяжите лишних"
                is SlotAction.AddSeat ->
                    if (action.free > 0) "сейчас свободно ${slotWord(action.free)}"
                    else "для ещё одного устройства"
            }
            Text(
                text = caption,
                color = Zinc500,
                fontSize = 11.sp,
                lineHeight = 14.sp,
            )
        }
        // The price fades in; an invisible placeholder sized for a wide price
        // keeps the row width stable when the price appears or disappears.
        val priceAlpha by animateFloatAsState(
            targetValue = if (priceRub != null) 1f else 0f,
            animationSpec = tween(durationMillis = 250),
            label = "slotPrice",
        )
        Spacer(Modifier.width(8.dp))
        Box(
            modifier = Modifier,
            contentAlignment = Alignment.CenterEnd,
        ) {
            // Alpha 0 keeps this text in layout, and the Box takes the size of its widest child,
            // so the row width is set by this text. Clearing its semantics keeps screen readers
            // from announcing the placeholder amount.
            Text(
                text = slotPriceText(999),
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                modifier = Modifier
                    .alpha(0f)
                    .clearAndSetSemantics { },
            )
            // The real price is composed only while non-null, so priceAlpha animates its
            // appearance; on null it leaves at once, and the placeholder holds the width.
            if (priceRub != null) {
                Text(
                    text = slotPriceText(priceRub),
                    color = if (isFree) Zinc300 else accent,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    modifier = Modifier.graphicsLayer { alpha = priceAlpha },
                )
            }
        }
        // The chevron is decorative too; the row itself is the click target.
        Icon(
            imageVector = Icons.AutoMirrored.Filled.KeyboardArrowRight,
            contentDescription = null,
            modifier = Modifier.size(14.dp),
            tint = Color.White.copy(alpha = 0.30f),
        )
    }
}
