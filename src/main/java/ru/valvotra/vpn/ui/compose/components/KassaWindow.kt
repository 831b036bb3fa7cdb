/*
 * Draws a receipt-printer style success window as a column: printer on top, then the paper, then a
 * "Готово" button that calls onDismiss. The button's fade and slide come from the scene's clock
 * and impactMs, and its countdown bar from countdown(). Those values are read inside graphicsLayer
 * blocks, so changing them updates layer properties in place without reshaping the layout.
 * kassaText supplies the shared text styles, while kassaWiden and kassaPullUp are layout modifiers
 * that let content overflow sideways or overlap upward.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import ru.valvotra.vpn.ui.compose.theme.InterFont
import ru.valvotra.vpn.ui.compose.theme.jetBrainsMonoFont

/**
 * Float approximation of π.
 */
internal val KASSA_PI = 3.1415927f

// Текстовый стиль окошка: Inter или JetBrains Mono, по желанию — свечение через тень.
internal fun kassaText(
    fontSize: Float, lineHeight: Float, fontWeight: FontWeight, mono: Boolean = false,
    letterSpacing: Float = 0f, shadow: Color? = null,
): TextStyle = TextStyle(
    fontFamily = if (mono) jetBrainsMonoFont else InterFont,
    fontSize = fontSize.sp,
    lineHeight = lineHeight.sp,
    fontWeight = fontWeight,
    letterSpacing = letterSpacing.sp,
    shadow = shadow?.let { Shadow(color = it, offset = Offset.Zero, blurRadius = 14f) },
    platformStyle = PlatformTextStyle(includeFontPadding = false),
    lineHeightStyle = LineHeightStyle(
        alignment = LineHeightStyle.Alignment.Center,
        trim = LineHeightStyle.Trim.None,
    ),
)

// Окошко принтера: принтер поверх остального (z 1), под ним бумага, ниже кнопка «Готово».
@Composable
fun KassaWindow(
    data: SuccessModalData,
    expires: Expires,
    scene: KassaScene,
    compact: Boolean,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier) {
        // Later children of a Column draw on top by default, so the printer needs zIndex 1 to stay
        // above the paper wherever they overlap.
        KassaPrinter(data, scene, Modifier.zIndex(1f))
        KassaPaperWindow(data, expires, scene, compact)
        DoneButton(scene, onDismiss)
    }
}

@Composable
private fun DoneButton(scene: KassaScene, onDone: () -> Unit) {
    // The same shape feeds both clip and border so the fill and the outline follow identical
    // corners.
    val shape = RoundedCornerShape(16.dp)
    // paddingTop=14 — отступ кнопки от бумаги.
    Box(
        modifier = Modifier
            .padding(top = 14.dp)
            .fillMaxWidth()
            .height(48.dp)
            .graphicsLayer {
                // появление: начинается за 160 мс до удара и длится 420 мс
                val t = outCubic(span(scene.clock().toFloat(), scene.impactMs - 160f, 580f - 160f))
                // The window is 580 − 160 = 420 ms wide, and t is the eased progress through it; t
                // = 0 means hidden and t = 1 means fully visible.
                alpha = t
                // Offset in dp converted to pixels through the layer's density, so at t = 0 and
                // density 2 the button sits 20 px lower and rises to 0.
                translationY = mix(10f, 0f, t) * density
            }
            .clip(shape)
            .background(Color.White.copy(alpha = 0.06f))
            .border(1.dp, Color.White.copy(alpha = 0.16f), shape)
            .clickable(
                role = Role.Button,
                onClick = onDone,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Kept on one unwrapped line so the 48 dp button height never has to grow for the label.
        Text(
            "Готово",
            color = Color.White,
            softWrap = false,
            maxLines = 1,
            style = kassaText(14f, 18f, FontWeight.ExtraBold, letterSpacing = 0.6f),
        )
        // Drawn inside the clipped Box, so the bar's bottom ends are cut by the button's rounded
        // corners.
        if (scene.autoClose) {
            // полоска обратного отсчёта до автозакрытия
            Box(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .fillMaxWidth()
                    .height(3.dp)
                    .graphicsLayer {
                        // countdown() scales the full-width bar horizontally; 1 gives full width
                        // and 0 hides it.
                        scaleX = scene.countdown().toFloat()
                        // Pivot at the left edge, so the bar shrinks toward its start instead of
                        // toward its centre.
                        transformOrigin = TransformOrigin(0f, 0.5f)
                    }
                    .background(Color.White.copy(alpha = 0.3f))
                    .testTag("success_progress"),
            )
        }
    }
}

/** Расширяет контент на `by` с каждой стороны за пределы доступной ширины, сохраняя ширину
 * самого узла. Без ограниченной ширины контент измеряется и размещается как есть. */
internal fun Modifier.kassaWiden(by: Dp): Modifier = layout { measurable, constraints ->
    if (!constraints.hasBoundedWidth) {
        // The incoming constraints are passed through unchanged.
        val p = measurable.measure(constraints)      // нет доступной ширины — расширять нечего
        return@layout layout(p.width, p.height) { p.placeRelative(0, 0) }
    }
    // For example, by = 8 dp at density 2 gives pad = 16 px.
    val pad = by.roundToPx()
    // The child is measured at an exact width of maxWidth + 2·pad, so with maxWidth 300 and pad 16
    // it is 332 px.
    val p = measurable.measure(
        constraints.copy(
            minWidth = constraints.maxWidth + pad * 2,
            maxWidth = constraints.maxWidth + pad * 2,
        ),
    )
    // The node still reports maxWidth, and the −pad offset lets the child spill pad pixels past
    // each side; placeRelative mirrors the offset in RTL.
    layout(constraints.maxWidth, p.height) { p.placeRelative(-pad, 0) }
}

/** Сдвигает контент вверх на `by` и уменьшает занимаемую высоту на ту же величину
 * (не меньше нуля). */
internal fun Modifier.kassaPullUp(by: Dp): Modifier = layout { measurable, constraints ->
    val p = measurable.measure(constraints)
    val shift = by.roundToPx()
    // With a height of 100 px and a shift of 24 px, the node reports 76 px and draws its content
    // from −24, which also moves following siblings up by 24 px.
    layout(p.width, (p.height - shift).coerceAtLeast(0)) { p.placeRelative(0, -shift) }
}
