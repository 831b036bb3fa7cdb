/*
 * Provides two stateless steppers that change an integer by one per tap. The caller owns the
 * value, receives the next value through a callback and must recompose with it for the display to
 * change. The first overload is a compact pill with chevron icon buttons around a crossfading
 * number. The second is a full-width row with a label on the left and a bordered group of −/+
 * plates around the value on the right. In both, a button is enabled only while its step stays
 * within min..max, so the callbacks never receive an out-of-range number as long as the caller
 * passes a value inside that range.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronLeft
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.subscription.sheetText
import ru.valvotra.vpn.ui.compose.theme.brandAccent
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.Dp
import ru.valvotra.vpn.ui.compose.subscription.Tick
import ru.valvotra.vpn.ui.compose.subscription.sheetEaseOutExpo

/**
 * Счётчик [value] с кнопками ‹/›. Кнопки задисейблены на границах
 * [min]..[max]. Центральная цифра — крупный жирный шрифт в одну строку,
 * смена значения анимируется плавным переходом.
 */
@Composable
fun DeviceStepper(
    value: Int,
    onValue: (Int) -> Unit,
    modifier: Modifier = Modifier,
    min: Int = 1,
    max: Int = 15,
) {
    // The clip comes before the background, so the dark fill takes the pill shape. The padding
    // comes after the background, so the buttons sit inset inside the pill rather than enlarging
    // it.
    Row(
        modifier = modifier
            .clip(CircleShape)
            .background(Color(0xFF232324))
            .padding(horizontal = 4.dp, vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The decrement button is enabled only while value > min. For example, with value 1 and
        // the default min 1 the button is disabled, so onValue can never be called with 0.
        StepButton(Icons.Default.ChevronLeft, value > min) { onValue(value - 1) }
        // The crossfade is keyed on value, so going from 3 to 4 fades the old digit out while the
        // new one fades in. The fixed 40 dp width keeps both buttons in place when the number
        // grows from one digit to two, for example from 9 to 10.
        Crossfade(
            targetState = value,
            modifier = Modifier.width(40.dp),
            label = "deviceStepper",
        ) { v ->
            Text(
                text = v.toString(),
                color = Color.White,
                softWrap = false,
                maxLines = 1,
                style = sheetText(24, 28, FontWeight.Bold, tight = true, letterSpacing = (-0.5).sp),
            )
        }
        // This mirrors the left button: it is enabled only while value < max. At the default max
        // of 15, a value of 15 disables it.
        StepButton(Icons.Default.ChevronRight, value < max) { onValue(value + 1) }
    }
}

/**
 * This is a 40 dp icon button whose enabled flag both blocks clicks and dims the tint to 35% alpha
 * of the brand accent. The icon has no content description, so only the button role is announced.
 */
@Composable
private fun StepButton(icon: ImageVector, enabled: Boolean, onClick: () -> Unit) {
    IconButton(onClick = onClick, enabled = enabled, modifier = Modifier.size(40.dp)) {
        Icon(
            icon,
            contentDescription = null,
            tint = if (enabled) brandAccent else brandAccent.copy(alpha = 0.35f),
            modifier = Modifier.size(24.dp),
        )
    }
}

// ──────────────────────────────────────────────────────────────────────
//  Stepper для «Количество устройств»: лейбл слева, справа группа
//  кнопок −/+ вокруг значения с tick-анимацией.
// ──────────────────────────────────────────────────────────────────────

private val Zinc300 = Color(0xFFD4D4D8)

/**
 * This is the square touch target of each −/+ button. The visible plate inside it is narrower in
 * height.
 */
private val SUBSCRIPTION_QTY_BUTTON_SIZE = 48.dp
/**
 * This is the height of the visible plate. The plate is 48 dp wide and 40 dp tall, centred inside
 * the 48 dp square tap area.
 */
private val SUBSCRIPTION_QTY_BUTTON_VISUAL_SIZE = 40.dp
private val SUBSCRIPTION_QTY_LABEL_COLOR = Zinc300
/**
 * This fixed width for the number keeps the group at a constant size whatever the count's digit
 * count.
 */
private val SUBSCRIPTION_QTY_VALUE_WIDTH = 48.dp
/**
 * Both text metrics are later passed to sheetText as whole numbers through .value.toInt(). A
 * fractional sp value here would therefore be truncated, for example 22.5 becomes 22.
 */
private val SUBSCRIPTION_QTY_BUTTON_TEXT_SIZE = 22.sp
private val SUBSCRIPTION_QTY_BUTTON_TEXT_LINE = 26.sp

/**
 * Unlike the pill overload, max has no default, so every caller must supply the upper bound. The
 * parameter names count and onCountChange also differ from the other overload.
 */
@Composable
fun DeviceStepper(
    count: Int,
    onCountChange: (Int) -> Unit,
    modifier: Modifier = Modifier,
    min: Int = 1,
    max: Int,
    label: String = "Устройства",
    startPadding: Dp = 0.dp,
) {
    // The row is fixed at 48 dp height. startPadding and the 4 dp top padding are applied before
    // fillMaxWidth, so they shrink the space available to the label instead of pushing the row
    // wider.
    Row(
        modifier = modifier
            .padding(start = startPadding, top = 4.dp)
            .testTag("subscription_qty_row")
            .fillMaxWidth()
            .height(48.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp), // отступ между лейблом и группой stepper
    ) {
        // The weight lets the label take whatever width the 148 dp stepper group leaves. With
        // wrapping off and a single line, a long label is cut rather than growing the row.
        Text(
            label,
            modifier = Modifier.weight(1f),
            style = sheetText(15, 20, FontWeight.Medium),
            color = SUBSCRIPTION_QTY_LABEL_COLOR,
            softWrap = false,
            maxLines = 1,
        )
        // Группа stepper: подложка 44 dp под рядом из кнопок и значения.
        Box(
            modifier = Modifier
                .testTag("subscription_qty_group")
                .size(
                    width = 148.dp,
                    height = 48.dp,
                ),
            contentAlignment = Alignment.TopStart,
        ) {
            // Подложка группы.
            Box(
                modifier = Modifier
                    .padding(top = 2.dp)
                    .fillMaxWidth()
                    .height(44.dp)
                    .background(androidx.compose.ui.graphics.Color.White.copy(alpha = 0.025f), RoundedCornerShape(11.dp))
                    .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.12f), RoundedCornerShape(11.dp)),
            )
            // The inner row is padded by 2 dp on each side. 2 + 48 (−) + 48 (value) + 48 (+) + 2
            // equals exactly the 148 dp group width, and the 44 dp backing with 2 dp top padding
            // sits vertically centred in the 48 dp height.
            Row(
                modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start,
            ) {
                // This is enabled only while count > min, so the callback gets count - 1 ≥ min.
                StepperButton("−", enabled = count > min) { onCountChange(count - 1) }
                // Tick receives the current count and a lambda that renders whatever value it
                // passes back as plain Text, centred in the fixed 48 dp slot.
                Box(
                    modifier = Modifier.width(SUBSCRIPTION_QTY_VALUE_WIDTH),
                    contentAlignment = Alignment.Center,
                ) { Tick(count) { value -> Text("$value") } } // tick-анимация значения
                // This is enabled only while count < max, so the callback gets count + 1 ≤ max.
                StepperButton("+", enabled = count < max) { onCountChange(count + 1) }
            }
        }
    }
}

// Кнопка −/+: при нажатии внутренняя плашка уменьшается и становится светлее;
// выключенная кнопка показывает приглушённый символ.
@Composable
private fun StepperButton(label: String, enabled: Boolean, onClick: () -> Unit) {
    // One remembered interaction source is shared between clickable, which emits press events, and
    // collectIsPressedAsState, which reads them. This is how the plate animation follows the real
    // finger press.
    val source = remember { MutableInteractionSource() }
    val pressed by source.collectIsPressedAsState()
    // The scale uses the shared sheetEaseOutExpo curve over 120 ms. The fill animation below uses
    // the same duration but the default easing.
    val tweenSpec = tween<Float>(durationMillis = 120, easing = sheetEaseOutExpo)
    // The plate shrinks to 94% while an enabled button is held and returns to full size on
    // release. A disabled button never shrinks.
    val pressScale by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.94f else 1f, animationSpec = tweenSpec, label = "stepper_pill_scale",
    )
    // The plate's white wash rises from 3% to 9% alpha while pressed, so the plate lightens as it
    // shrinks.
    val washAlpha by animateFloatAsState(
        targetValue = if (pressed && enabled) 0.09f else 0.03f, animationSpec = tween(durationMillis = 120), label = "stepper_pill_fill",
    )
    // The outer box keeps the full 48 dp touch target. Because indication is null there is no
    // ripple, and the only press feedback is the inner plate's scale and fill. Role.Button makes
    // it announce as a button.
    Box(
        modifier = Modifier.size(SUBSCRIPTION_QTY_BUTTON_SIZE).clickable(
            interactionSource = source, indication = null, enabled = enabled, role = Role.Button, onClick = onClick,
        ),
        contentAlignment = Alignment.Center,
    ) {
        // The press scale targets only this inner plate rather than the full 48 dp tap area.
        Box(
            modifier = Modifier
                .size(SUBSCRIPTION_QTY_BUTTON_SIZE, SUBSCRIPTION_QTY_BUTTON_VISUAL_SIZE)
                .graphicsLayer { scaleX = pressScale; scaleY = pressScale }
                .background(androidx.compose.ui.graphics.Color.White.copy(alpha = washAlpha), RoundedCornerShape(8.dp))
                .border(1.dp, androidx.compose.ui.graphics.Color.White.copy(alpha = 0.05f), RoundedCornerShape(8.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The symbol is white when enabled and 30% white when disabled. Its size resolves to
            // 22 and its line height to 26 through the integer conversion of the constants.
            Text(
                label,
                color = if (enabled) androidx.compose.ui.graphics.Color.White else androidx.compose.ui.graphics.Color.White.copy(alpha = 0.30f),
                style = sheetText(SUBSCRIPTION_QTY_BUTTON_TEXT_SIZE.value.toInt(), SUBSCRIPTION_QTY_BUTTON_TEXT_LINE.value.toInt(), FontWeight.Bold),
            )
        }
    }
}
