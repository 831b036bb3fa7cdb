/*
 * Shared building blocks for the purchase sheets: a text-style factory, an animated number swap, a
 * receipt card, notice and error boxes, and the pay bar. All text in these blocks gets its style
 * from sheetText, which sets the Inter font, turns off font padding and optionally trims or
 * centres the line height. The colours are private to this file. PayBar combines the state from
 * rememberPressArm with the armedPress modifier, and it also checks press.armed inside the click
 * handler. As a result, onPay runs only when the clickable is active and the press is armed.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.valvotra.vpn.ui.compose.theme.InterFont

// Общие части листов покупки: текст, чек, заметки и полоса оплаты.

private val Brand = Color(0xFF00FFA3)
/**
 * These colours are private to this file. Each component below picks them by role: Amber for
 * notices and Danger for errors.
 */
private val Amber = Color(0xFFFFB800)
private val Danger = Color(0xFFEF4444)
private val Zinc300 = Color(0xFFD4D4D8)
private val Zinc400 = Color(0xFFA1A1AA)
private val Zinc500 = Color(0xFF71717A)
/**
 * PayInk is the dark ink for the label and spinner that are drawn on the Brand fill of the pay
 * button.
 */
private val PayInk = Color(0xFF02130C)

/** Кривая ease-out-expo анимаций листов. */
val sheetEaseOutExpo = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/** Отступ текста полосы оплаты от края листа. */
val PAY_BAR_TEXT_INSET: Dp = 4.dp

/** Отступ текста строк чека от края листа. */
val RECEIPT_TEXT_INSET: Dp = 4.dp

/**
 * Стиль текста листов: размер и высота строки в sp, [tabular] — цифры одной ширины,
 * [tight] — строка обрезана по глифам, [opticalFill] — глифы по центру высоты строки.
 */
fun sheetText(
    size: Int,
    lineHeight: Int,
    weight: FontWeight,
    tabular: Boolean = false,
    letterSpacing: TextUnit = TextUnit.Unspecified,
    tight: Boolean = false,
    opticalFill: Boolean = false,
): TextStyle = TextStyle(
    fontFamily = InterFont,
    fontSize = size.sp,
    lineHeight = lineHeight.sp,
    fontWeight = weight,
    letterSpacing = letterSpacing,
    fontFeatureSettings = if (tabular) "tnum" else null,
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = when {
        // With tight, the extra line height is trimmed above the first line and below the last, so
        // the box hugs the glyphs. It is checked before opticalFill, so tight wins when both are
        // set.
        tight -> LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.Both)
        // With opticalFill, the full line height is kept on every side and the glyphs are centred
        // within it.
        opticalFill -> LineHeightStyle(LineHeightStyle.Alignment.Center, LineHeightStyle.Trim.None)
        else -> null
    },
)

/** Число, которое при смене уезжает вверх (рост) или вниз (убывание). */
@Composable
fun Tick(value: Int, content: @Composable (Int) -> Unit) {
    // The direction comes from comparing the new value with the old one. For 3 to 4, up is true:
    // the new number enters from one full height below and the old one leaves upward. For 4 to 3
    // the movement is reversed. Both slides take 220 ms, the fade-in takes 160 ms and the fade-out
    // takes 120 ms, so the old number is gone before the slide ends.
    AnimatedContent(
        targetState = value,
        transitionSpec = {
            val up = targetState > initialState
            (slideInVertically(tween(220, easing = sheetEaseOutExpo)) { if (up) it else -it } + fadeIn(tween(160)))
                .togetherWith(slideOutVertically(tween(220, easing = sheetEaseOutExpo)) { if (up) -it else it } + fadeOut(tween(120)))
        },
        label = "tick",
    ) { content(it) }
}

/** Чек: строки «что — пояснение — значение»; цвет значения задаёт [ReceiptTone]. */
@Composable
fun Receipt(lines: List<ReceiptLine>) {
    // The horizontal padding is 14 dp minus RECEIPT_TEXT_INSET, which is 10 dp with the 4 dp
    // inset, and each row adds the inset back. The text therefore still ends up 14 dp from the
    // card edge.
    Column(
        modifier = Modifier
            .testTag("subscription_receipt")
            .fillMaxWidth()
            .background(Color.White.copy(alpha = 0.03f), RoundedCornerShape(16.dp))
            .border(1.dp, Color.White.copy(alpha = 0.08f), RoundedCornerShape(16.dp))
            .padding(horizontal = 14.dp - RECEIPT_TEXT_INSET, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // Each line becomes one row, with rows 10 dp apart. An empty list still draws the padded,
        // bordered card.
        for (line in lines) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = RECEIPT_TEXT_INSET),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The key and its optional hint take all the width left over, which keeps the
                // value pinned to the right.
                Column(Modifier.weight(1f)) {
                    Text(line.key, color = Zinc300, style = sheetText(13, 17, FontWeight.SemiBold))
                    line.hint?.let { Text(it, color = Zinc500, style = sheetText(11, 15, FontWeight.Normal)) }
                }
                // The tone picks the value colour: UP is Brand, SAME is dim Zinc400, and SAME_UP
                // and PLAIN are both white. The when has no else branch, so a new ReceiptTone
                // value needs a branch here.
                val color = when (line.tone) {
                    ReceiptTone.UP -> Brand
                    ReceiptTone.SAME -> Zinc400
                    ReceiptTone.SAME_UP, ReceiptTone.PLAIN -> Color.White
                }
                // Tabular digits keep every figure the same width, so a changing amount does not
                // shift sideways.
                val style = sheetText(15, 19, FontWeight.Bold, tabular = true)
                // When line.tick is set, a changed value swaps with the default AnimatedContent
                // transition. Otherwise it is redrawn in place.
                if (line.tick) {
                    AnimatedContent(line.value, label = "receipt_value") { Text(it, color = color, style = style) }
                } else {
                    Text(line.value, color = color, style = style)
                }
            }
        }
    }
}

/** Спокойная заметка над выбором способа оплаты. */
@Composable
fun SheetNotice(text: String) {
    // An amber-tinted box with the same 12 dp shape and padding as the error note, holding a
    // single text.
    Text(
        text,
        modifier = Modifier
            .testTag("subscription_notice")
            .fillMaxWidth()
            .background(Amber.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, Amber.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        color = Zinc300,
        style = sheetText(12, 17, FontWeight.Normal),
    )
}

/** Ошибка в листе: заголовок и текст. */
@Composable
fun SheetErrorNote(title: String, text: String) {
    // This mirrors SheetNotice with a Danger tint, and adds a title line in Danger above a dimmer
    // body text.
    Column(
        modifier = Modifier
            .testTag("subscription_error")
            .fillMaxWidth()
            .background(Danger.copy(alpha = 0.08f), RoundedCornerShape(12.dp))
            .border(1.dp, Danger.copy(alpha = 0.25f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(title, color = Danger, style = sheetText(13, 17, FontWeight.SemiBold))
        Text(text, color = Zinc400, style = sheetText(12, 17, FontWeight.Normal))
    }
}

/**
 * Полоса оплаты: слева [label] и сумма, справа кнопка [actionLabel]. [paying] — идёт оплата
 * (крутилка, нажатия нет). При [trusted] кнопка взводится, как и кнопка подтверждения
 * (PAY_ARM_MS и неподвижность), чтобы случайное касание при появлении листа не прошло.
 */
@Composable
fun PayBar(
    label: String,
    amountRub: Int?,
    enabled: Boolean,
    actionLabel: String,
    paying: Boolean,
    trusted: Boolean,
    onPay: () -> Unit,
    secondary: @Composable () -> Unit,
) {
    // The press is armed after PAY_ARM_MS only when trusted is set. Otherwise the delay is 0 and
    // trusted is passed as false.
    val press = rememberPressArm(if (trusted) PAY_ARM_MS else 0L, trusted)
    // The button takes clicks only while it is enabled and no payment is running.
    val active = enabled && !paying
    Row(
        modifier = Modifier.testTag("subscription_pay_bar").fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(Modifier.weight(1f).padding(start = PAY_BAR_TEXT_INSET)) {
            Text(label, color = Zinc500, style = sheetText(10, 13, FontWeight.Bold, letterSpacing = 1.5.sp))
            // A null amount shows a dash. For example, 299 shows as "299 ₽".
            Text(
                amountRub?.let { "$it ₽" } ?: "—",
                color = Color.White,
                style = sheetText(22, 26, FontWeight.Bold, tabular = true),
            )
            // The secondary slot is drawn under the amount in the same weighted column, so it
            // shares the width left of the button.
            secondary()
        }
        // While paying, the fill stays Brand even if enabled is false, so the button does not grey
        // out mid-payment. The click is gated twice: by clickable(enabled = active) and by
        // press.armed inside the handler.
        Box(
            modifier = Modifier
                .testTag("subscription_pay")
                .height(52.dp)
                .widthIn(min = 150.dp)
                .background(if (enabled || paying) Brand else Color.White.copy(alpha = 0.06f), RoundedCornerShape(18.dp))
                .armedPress(press)
                .clickable(enabled = active, role = Role.Button) { if (press.armed) onPay() }
                .padding(horizontal = 18.dp),
            contentAlignment = Alignment.Center,
        ) {
            // While paying, the spinner replaces the label and is drawn in PayInk on the Brand
            // fill.
            if (paying) {
                CircularProgressIndicator(Modifier.size(22.dp), color = PayInk, strokeWidth = 2.dp)
            } else {
                // softWrap off and one line keep the label unbroken, and the 150 dp minimum width
                // lets the button grow for a longer label. A disabled label turns Zinc500.
                Text(
                    actionLabel,
                    color = if (enabled) PayInk else Zinc500,
                    softWrap = false,
                    maxLines = 1,
                    style = sheetText(14, 18, FontWeight.ExtraBold, letterSpacing = 1.sp),
                )
            }
        }
    }
}
