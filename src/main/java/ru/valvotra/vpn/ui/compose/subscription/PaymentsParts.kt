/*
 * Defines shared colours, sizes and animation timings for the payments section, plus small
 * composables built on them. The section transition fades the old branch out over 90 ms, then
 * fades the new one in over 210 ms after that delay, while the height animates over 300 ms with
 * clipping. The error note and the retry button are combined into the failed state, with the
 * caller's callback wired to the button. The widen modifier lets a child draw wider than its slot
 * while the slot keeps its width.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.ContentTransform
import androidx.compose.animation.SizeTransform
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.layout
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/** Цвета платёжной секции. */
val PayBrand = Color(0xFF00FFA3)

val PayZinc300 = Color(0xFFD4D4D8)
/**
 * Secondary text colour, used for the error note message.
 */
val PayZinc400 = Color(0xFFA1A1AA)
val PayZinc500 = Color(0xFF71717A)

val PayAmber = Color(0xFFFFB800)

/** Красный ошибки/failed. */
val PayDanger = Color(0xFFEF4444)

/** Цвет «Отвязать». */
val PayUnlinkInk = Color(0xFFFF8A8A)

/** Вертикальный ритм секций. */
val PAYS_GAP = 12.dp

val LANE_ROW = 97.dp

val LANE_HINT_ROW = 17.dp

/** Длительности анимаций, мс. */
const val PAYS_SCROLL_MS = 350

const val REFRESH_BREATH_MS = 700

/** Длительность анимации высоты при смене ветви секции. */
const val SECTION_SIZE_MS = 300

/** Появление новой ветви — после исчезновения старой. */
const val SECTION_FADE_IN_MS = 210

/** Исчезновение старой ветви; служит задержкой для появления новой. */
const val SECTION_FADE_OUT_MS = 90

/** Анимация размера при смене ветви секции. */
fun <T> sectionSize(): FiniteAnimationSpec<T> =
    tween(SECTION_SIZE_MS, easing = FastOutSlowInEasing)

/** Смена вида секции: старая ветвь гаснет, затем проявляется новая, высота плавно подстраивается. */
fun sectionSwap(): ContentTransform = ContentTransform(
    targetContentEnter = fadeIn(tween(SECTION_FADE_IN_MS, delayMillis = SECTION_FADE_OUT_MS)),
    initialContentExit = fadeOut(tween(SECTION_FADE_OUT_MS)),
    sizeTransform = SizeTransform(true) { _, _ -> sectionSize() },
)

@Composable
fun PayActionButton(
    text: String,
    containerColor: Color,
    borderColor: Color,
    contentColor: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    val shape = RoundedCornerShape(12.dp)
    // Clipping comes before background and clickable, so both the fill and the press ripple follow
    // the rounded corners. When enabled is false, clicks are ignored but the colours stay the
    // same, so callers must pass dimmed colours themselves.
    Box(
        modifier = modifier
            // Фиксированная высота 44dp.
            .fillMaxWidth()
            .height(44.dp)
            .clip(shape)
            .background(containerColor)
            .border(1.dp, borderColor, shape)
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Kept to one unwrapped line, so a long label is cut off instead of growing past the fixed
        // 44dp height.
        Text(
            text,
            style = sheetText(13, 16, FontWeight.Bold, letterSpacing = 0.2.sp),
            color = contentColor,
            softWrap = false,
            maxLines = 1,
        )
    }
}

@Composable
fun PayErrorNote(title: String, message: String, modifier: Modifier = Modifier) {
    val shape = RoundedCornerShape(14.dp)
    // The danger red is used at 6% alpha for the fill and 30% for the border. This gives a faint
    // tint inside a stronger outline.
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .background(PayDanger.copy(alpha = 0.06f))
            .border(1.dp, PayDanger.copy(alpha = 0.3f), shape)
            .padding(12.dp)
            // title/message — один узел доступности.
            .semantics(mergeDescendants = true) {
                // `Polite`: появление заметки объявляется, не перебивая текущую фразу.
                liveRegion = LiveRegionMode.Polite
            }
            .testTag("payments_error"),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // The title is in white, which sets it apart from the grey message below.
        Text(
            title,
            style = sheetText(13, 17, FontWeight.SemiBold),
            color = Color.White,
        )
        Text(
            message,
            style = sheetText(11, 15, FontWeight.Normal),
            color = PayZinc400,
        )
    }
}

/**
 * The two children are emitted without a wrapping container, so they go into the caller's layout.
 * Each has 8dp of top padding, which spaces them when that layout is a column.
 */
@Composable
fun FailedNote(title: String, message: String, onRetry: () -> Unit) {
    // Заметка об ошибке и кнопка «Повторить».
    PayErrorNote(title, message, Modifier.padding(top = 8.dp))
    PayActionButton(
        "Повторить",
        containerColor = Color.White.copy(alpha = 0.05f),
        borderColor = Color.White.copy(alpha = 0.10f),
        contentColor = PayBrand,
        onClick = onRetry,
        modifier = Modifier.padding(top = 8.dp),
    )
}

/**
 * Расширить по горизонтали на [by] с каждой стороны: запрашиваем ширину `maxWidth + 2*by`,
 * потом сдвигаем плейсабл на `-by`, чтобы он встал по центру. Занимаемая ширина остаётся `maxWidth`.
 */
fun Modifier.widen(by: Dp): Modifier = this.layout { measurable, constraints ->
    // Без границ по ширине не расширяем — просто меряем и размещаем как есть.
    if (!constraints.hasBoundedWidth) {
        // Unbounded width, as inside a horizontal scroll, has no maxWidth to widen from, so the
        // child is measured and placed unchanged.
        val placeable = measurable.measure(constraints)
        layout(placeable.width, placeable.height) { placeable.placeRelative(0, 0) }
    } else {
        // For example, by = 16dp at density 2 gives extra = 32 px.
        val extra = by.roundToPx()
        // With maxWidth 300 px and extra 32, the child is forced to exactly 364 px.
        val newWidth = constraints.maxWidth + 2 * extra
        val placeable = measurable.measure(
            constraints.copy(
                minWidth = newWidth,
                maxWidth = newWidth,
            ),
        )
        // The reported width stays 300 px, so the parent lays out siblings as before, and the
        // child overflows 32 px on each side. The height comes from the child, and the height
        // constraints are passed through unchanged.
        layout(constraints.maxWidth, placeable.height) {
            // placeRelative mirrors the offset in right-to-left layouts. Because the overflow is
            // symmetric, the child stays centred either way: 300 − 364 + 32 = −32.
            placeable.placeRelative(-extra, 0)
        }
    }
}
