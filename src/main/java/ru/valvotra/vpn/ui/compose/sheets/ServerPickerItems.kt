/*
 * Builds the small pieces of a server picker row: layout size constants, a mapping from load
 * percentage to colour, Russian plural wording for percentages, a gradient flag tile, an animated
 * circular load indicator, an animated radio mark and a placeholder for empty filtered lists. The
 * size constants feed FlagTile's defaults, and LoadRing gets its colour from loadColor.
 * PickerRadio's check mark uses the SpringBezier easing. Callers only pass values such as percent
 * and selected; the only state kept here is LoadRing's own first-show flag and the animation
 * states.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.snap
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.StarBorder
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.InterFont
import ru.valvotra.vpn.ui.compose.theme.jetBrainsMonoFont
import ru.valvotra.vpn.ui.compose.theme.PickerAmber
import ru.valvotra.vpn.ui.compose.theme.pickerBrand
import ru.valvotra.vpn.ui.compose.theme.PickerFlagBottom
import ru.valvotra.vpn.ui.compose.theme.PickerFlagTop
import ru.valvotra.vpn.ui.compose.theme.PickerIdle
import ru.valvotra.vpn.ui.compose.theme.PickerOnBrand
import ru.valvotra.vpn.ui.compose.theme.PickerRed
import ru.valvotra.vpn.ui.compose.theme.PickerRingDisc
import ru.valvotra.vpn.ui.compose.theme.PickerRingDiscSel
import ru.valvotra.vpn.ui.compose.theme.textPrimary
import ru.valvotra.vpn.ui.compose.theme.textSecondary
import ru.valvotra.vpn.ui.compose.theme.textTertiary
import ru.valvotra.vpn.ui.compose.viewmodel.ServerFilter

// ─── Constants ───────────────────────────────────────────────────────────

internal val PickerFlagSize = 40.dp
internal val PickerRowHPad = 12.dp
internal val PickerRowVPad = 8.dp
/**
 * Minimum row height is the flag tile plus vertical padding on both sides: 40 + 8 × 2 = 56dp, so
 * changing either constant changes it.
 */
internal val PickerRowMinHeight = PickerFlagSize + PickerRowVPad * 2

internal val PickerFlagRadius = 12.dp

internal val PickerListPad = 16.dp

/**
 * FlagTile uses only this Dp's number, as sp (20.dp becomes 20.sp), so the emoji follows the
 * user's font scale while the tile does not.
 */
internal val PickerFlagEmojiRow = 20.dp // emoji font size inside row flag

// ─── Spring bezier easing ──────────────────────────────────────────────────

internal val SpringBezier = CubicBezierEasing(0.34f, 1.56f, 0.64f, 1.0f)

// ─── Helpers ─────────────────────────────────────────────────────────────

internal fun loadColor(loadPercent: Int): Color = when {
    // The bands are below 50, 50–79, and 80 and up; for example 79 is amber and 80 is red, and any
    // value under 50, including negatives, gets the brand colour.
    loadPercent < 50 -> pickerBrand
    loadPercent < 80 -> PickerAmber
    else -> PickerRed
}

/** Russian plural form for «процент»: 1 процент, 2 процента, 5 процентов */
internal fun percentsWord(count: Int): String {
    val mod100 = count % 100
    val mod10 = count % 10
    return when {
        // The 11..14 check must come first so that 11, 12 and 112 take «процентов» instead of
        // matching the mod10 rules below (112 → mod10 2 would otherwise give «процента»).
        mod100 in 11..14 -> "процентов"
        mod10 == 1 -> "процент"
        mod10 in 2..4 -> "процента"
        else -> "процентов"
    }
}

// ─── Flag tile ─────────────────────────────────────────────────────────────

@Composable
internal fun FlagTile(
    flag: String,
    modifier: Modifier = Modifier,
    size: Dp = PickerFlagSize,
    radius: Dp = PickerFlagRadius,
    emojiSize: Dp = PickerFlagEmojiRow,
) {
    // The border uses the same rounded shape as the clip, so the faint outline follows the corners
    // of the diagonal gradient.
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(radius))
            .background(
                Brush.linearGradient(
                    colors = listOf(PickerFlagTop, PickerFlagBottom),
                    start = Offset(0f, 0f),
                    end = Offset(size.value * 2, size.value * 2),
                ),
            )
            .border(1.dp, Color.White.copy(alpha = 0.06f), RoundedCornerShape(radius)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = flag,
            fontSize = emojiSize.value.sp,
        )
    }
}

// ─── Load ring (circular load indicator) ─────────────────────────────────

@Composable
internal fun LoadRing(
    percent: Int,
    selected: Boolean,
    modifier: Modifier = Modifier,
    delaySpinner: Int = 0,
    animate: Boolean = true,
) {
    // A load of zero or less returns before any layout, so the row gets no 36dp indicator at all
    // instead of an empty ring.
    if (percent <= 0) return

    val color = loadColor(percent)
    val ringBgColor = if (selected) PickerRingDiscSel else PickerRingDisc

    // The value is capped so the arc never sweeps past a full circle: 130 gives 1.0 while the
    // label still reads 130%. No lower bound is needed because non-positive values have already
    // returned.
    val targetProgress = percent.coerceAtMost(100) / 100f
    // On first composition `shown` is false, so the target is 0. The effect then sets it to true,
    // which starts a 0 → target fill lasting 600ms after delaySpinner ms. Later percent changes
    // animate from the current value. With animate off, the target is set at once and snapped. A
    // ring that leaves and re-enters composition replays the fill.
    var shown by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { shown = true }
    val progress by animateFloatAsState(
        targetValue = if (animate && !shown) 0f else targetProgress,
        animationSpec = if (animate) tween(600, delaySpinner, FastOutSlowInEasing) else snap(),
        label = "load_ring_fill",
    )

    Box(modifier = modifier.size(36.dp), contentAlignment = Alignment.Center) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // A full faint disc forms the track that the coloured sweep is drawn over.
            drawArc(
                color = Color.White.copy(alpha = 0.04f),
                startAngle = -90f,
                sweepAngle = 360f,
                useCenter = true,
            )
            if (progress > 0f) {
                drawArc(
                    color = color,
                    startAngle = -90f,
                    sweepAngle = 360f * progress,
                    useCenter = true,
                )
            }
            // The inner disc is drawn last and covers the centre of both pie slices, leaving a 3dp
            // band. In the 36dp box its radius is 18 − 3 = 15dp.
            drawCircle(
                color = ringBgColor,
                radius = (size.minDimension / 2f) - 3.dp.toPx(),
                center = center,
            )
        }
        Text(
            text = "${percent}%",
            color = color,
            fontSize = if (percent >= 100) 9.sp else 10.sp,
            fontWeight = FontWeight.ExtraBold,
            fontFamily = jetBrainsMonoFont,
            softWrap = false,
            maxLines = 1,
        )
    }
}

// ─── Radio indicator ───────────────────────────────────────────────────────

@Composable
internal fun PickerRadio(selected: Boolean, modifier: Modifier = Modifier) {
    val borderColor by animateColorAsState(
        targetValue = if (selected) pickerBrand else PickerIdle,
        animationSpec = tween(300),
        label = "radio_border",
    )
    val fillColor by animateColorAsState(
        targetValue = if (selected) pickerBrand else Color.Transparent,
        animationSpec = tween(300),
        label = "radio_bg",
    )
    // Because SpringBezier overshoots, checkScale can briefly leave 0..1. It goes above 1 on
    // select and below 0 on deselect.
    val checkScale by animateFloatAsState(
        targetValue = if (selected) 1f else 0f,
        animationSpec = tween(300, easing = SpringBezier),
        label = "radio_check",
    )
    // Clipping before the background keeps the fill circular, and the border is drawn over the
    // fill.
    Box(
        modifier = modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(fillColor)
            .border(2.dp, borderColor, CircleShape),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            imageVector = Icons.Rounded.Check,
            contentDescription = null,
            modifier = Modifier
                .size(14.dp)
                .graphicsLayer {
                    // Alpha is clamped because overshoot values outside 0..1 are not valid
                    // opacities. Scale is left unclamped so the overshoot stays visible.
                    alpha = checkScale.coerceIn(0f, 1f)
                    scaleX = checkScale
                    scaleY = checkScale
                    // The mark turns from −45° when hidden to 0° when fully shown; at checkScale
                    // 0.5 it sits at −22.5°.
                    rotationZ = (1f - checkScale) * -45f
                },
            tint = PickerOnBrand,
        )
    }
}

// ─── Empty states ────────────────────────────────────────────────────────

@Composable
internal fun EmptyFilterState(filter: ServerFilter) {
    val icon: ImageVector
    val text: String
    // Only FAVORITES has its own message. Every other filter value, present or added later, gets
    // the recent-connections text.
    when (filter) {
        ServerFilter.FAVORITES -> {
            icon = Icons.Rounded.StarBorder
            text = "Отмечайте серверы звёздочкой — они соберутся здесь"
        }
        else -> {
            icon = Icons.Rounded.History
            text = "Здесь появятся серверы, к которым вы недавно подключались"
        }
    }
    // The minimum height together with vertical centering keeps the placeholder in the middle of
    // at least 200dp, even when the list area would otherwise collapse.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 200.dp)
            .padding(horizontal = 24.dp, vertical = 32.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(28.dp),
            tint = textTertiary,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = "Пока пусто",
            color = textPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.Medium,
            fontFamily = InterFont,
        )
        Spacer(Modifier.height(4.dp))
        Text(
            text = text,
            modifier = Modifier.widthIn(max = 260.dp),
            color = textSecondary,
            fontSize = 13.sp,
            fontFamily = InterFont,
        )
    }
}
