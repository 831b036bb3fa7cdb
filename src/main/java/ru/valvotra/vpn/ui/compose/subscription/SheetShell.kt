package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.rememberTransition
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.statusBars
import androidx.compose.runtime.Composable
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.Dp
import ru.valvotra.vpn.ui.compose.theme.sheetMotion

/** Alpha затемнения под шитом. */
private const val SCRIM_ALPHA = 0.85f

/** Выступ шита; по умолчанию 20 dp. */
val LocalSheetBleed = staticCompositionLocalOf { 20.dp }

/**
 * «Шит доехал до покоя»: переход шторки открыт и завершён. По умолчанию `true`.
 */
val LocalSheetArrived = compositionLocalOf { true }

/** Цвет поверхности шита. */
private val SheetColor = Color(0xFF0A0D0B)

/** Цвет тонкой границы шита. */
private val SheetHairline = Color(0xFF00FFA3).copy(alpha = 0.15f)

/** Минимальная полоса затемнения над шторкой под статусбаром. */
private val SCRIM_STRIP_MIN = 12.dp

private val SHEET_SIDE = 20.dp
private val SHEET_COLUMN_MAX = 480.dp
private val SHEET_TOP = 17.dp
private val SHEET_BOTTOM = 16.dp

/**
 * **Каркас шторки подписки.** Рисует затемнение под шторкой (клик по нему закрывает шторку),
 * анимирует въезд/выезд шторки снизу и центрирует колонку шириной не более [SHEET_COLUMN_MAX].
 *
 * @param current показываемый объект; `null` — шторка закрыта. Пока шторка уезжает, показывается
 *   последний непустой объект.
 * @param onDismiss вызывается по клику мимо шторки.
 * @param insets нижние инсеты шторки, по умолчанию [WindowInsets.navigationBars].
 * @param state скролл тела шторки.
 * @param header необязательная шапка шторки.
 * @param hasHeader решает для объекта, показывать ли шапку.
 * @param content тело шторки.
 */
@Composable
fun <T> SubscriptionSheetShell(
    current: T?,
    onDismiss: () -> Unit,
    insets: WindowInsets = WindowInsets.navigationBars,
    state: ScrollState? = null,
    header: (@Composable (T) -> Unit)? = null,
    hasHeader: (T) -> Boolean = { true },
    content: @Composable ColumnScope.(T, Boolean) -> Unit,
) {
    val open = current != null

    // Один и тот же MutableTransitionState решает и о монтировании, и о въезде/выезде шторки.
    val visibleState = remember { MutableTransitionState(false) }
    // The target is reassigned on every recomposition, so a change of current starts the slide in
    // or out.
    visibleState.targetState = open

    // Последний показанный объект: шторка доигрывает выезд и после того, как current стал null.
    val shown = remember { LastShown<T>() }
    // Only non-null values are stored, so the exit animation keeps showing the last object instead
    // of an empty one.
    if (current != null) shown.value = current

    // Nothing is composed only once the sheet has finished sliding out. While the exit runs,
    // currentState stays true, so the shell keeps drawing.
    if (!visibleState.currentState && !visibleState.targetState) return
    // This is null only if no object has been shown yet; then nothing is drawn.
    val sub = shown.value ?: return

    // The status bar height plus 12 dp. For example, a 24 dp status bar gives a 36 dp strip.
    val topStrip = WindowInsets.statusBars.asPaddingValues()
        .calculateTopPadding() + SCRIM_STRIP_MIN

    // Шторка открыта и переход завершён.
    val arrived = visibleState.currentState && visibleState.isIdle

    // The scrim fade and the slide both run on this one transition, so they start and finish
    // together.
    val transition = rememberTransition(visibleState, label = "subscription_sheet")
    val scrim = transition.animateFloat(
        label = "subscription_sheet_scrim",
        transitionSpec = { scrimSpec() },
    ) { if (it) SCRIM_ALPHA else 0f }

    // Example: at a width of 600 dp, (600 − 480) / 2 = 60, so the side is 80 dp. At 400 dp the
    // difference is negative, is clamped to 0, and the side is 20 dp.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .imePadding(),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // Отступ края шторки от борта центрированной колонки.
        val sheetSide = SHEET_SIDE + ((maxWidth - SHEET_COLUMN_MAX) / 2).coerceAtLeast(0.dp)

        // Затемнение: клик мимо шторки закрывает её.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = scrim.value }
                .background(Color.Black)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClickLabel = "Закрыть",
                    onClick = { onDismiss() },
                )
                .semantics { contentDescription = "Закрыть" },
        )

        // Шторка въезжает и уезжает на всю свою высоту.
        transition.AnimatedVisibility(
            visible = { it },
            enter = slideInVertically(sheetMotion()) { it },
            exit = slideOutVertically(sheetMotion()) { it },
        ) {
            SubscriptionSheetShellContent(
                boxWithConstraintsScope = this@BoxWithConstraints,
                topStrip = topStrip,
                sub = sub,
                header = header,
                hasHeader = hasHeader,
                state = state,
                insets = insets,
                sheetSide = sheetSide,
                arrived = arrived,
                content = content,
                open = open,
            )
        }
    }
}

/** Высота полосы под шапкой. */
private val PINNED_EDGE = 12.dp

/** Прокрутка, на которой полоса под шапкой становится полностью видимой. */
private val PINNED_EDGE_FULL = 8.dp

/**
 * Полоса цвета шита сверху, растворяющаяся книзу; проявляется по мере прокрутки [scroll].
 * Кисть строится один раз в кэше, на скролле меняется только альфа.
 */
private fun Modifier.pinnedEdge(scroll: ScrollState): Modifier = drawWithCache {
    // These pixel sizes are computed inside the cache, so they are recomputed when density or size
    // changes.
    val pinnedEdgePx = PINNED_EDGE.toPx()
    val pinnedEdgeFullPx = PINNED_EDGE_FULL.toPx()
    val brush = Brush.verticalGradient(
        colorStops = *arrayOf(
            0f to SheetColor,
            1f to SheetColor.copy(alpha = 0f),
        ),
        endY = pinnedEdgePx,
    )
    // The strip is drawn over the content. Because scroll is read in the draw phase, scrolling
    // only redraws and does not recompose.
    onDrawWithContent {
        drawContent()
        // scroll.value is in pixels. At density 2, the full value is 16 px, so a scroll of 8 px
        // gives alpha 0.5.
        val alpha = (scroll.value / pinnedEdgeFullPx).coerceIn(0f, 1f)
        // At zero scroll nothing is drawn.
        if (alpha > 0f) {
            drawRect(
                brush = brush,
                size = Size(size.width, pinnedEdgePx),
                alpha = alpha,
            )
        }
    }
}

/**
 * Поверхность шторки: скруглённый верх с тонкой границей, необязательная шапка над прокруткой,
 * тело с полосой под шапкой ([pinnedEdge]) и нижними [insets]. Тело получает [LocalSheetBleed] —
 * сколько ему можно выступить за свои поля до края шторки — и [LocalSheetArrived].
 */
@Composable
private fun <T> SubscriptionSheetShellContent(
    boxWithConstraintsScope: BoxWithConstraintsScope,
    topStrip: Dp,
    sub: T,
    header: (@Composable (T) -> Unit)?,
    hasHeader: (T) -> Boolean,
    state: ScrollState?,
    insets: WindowInsets,
    sheetSide: Dp,
    arrived: Boolean,
    content: @Composable ColumnScope.(T, Boolean) -> Unit,
    open: Boolean,
) {
    val scroll = state ?: rememberScrollState()
    val showHeader = header != null && hasHeader(sub)
    val shape = RoundedCornerShape(topStart = 28.dp, topEnd = 28.dp)
    Column(
        modifier = Modifier
            .testTag("subscription_sheet")
            .fillMaxWidth()
            .heightIn(max = boxWithConstraintsScope.maxHeight - topStrip)
            .clip(shape)
            .background(SheetColor)
            .border(1.dp, SheetHairline, shape)
            // Taps on the sheet stay on it instead of reaching the scrim.
            .clickable(interactionSource = remember { MutableInteractionSource() }, indication = null) {}
            .windowInsetsPadding(insets.only(WindowInsetsSides.Bottom)),
    ) {
        CompositionLocalProvider(LocalSheetBleed provides sheetSide, LocalSheetArrived provides arrived) {
            if (showHeader) {
                Box(Modifier.padding(start = sheetSide, end = sheetSide, top = SHEET_TOP)) { header!!(sub) }
            }
            Column(
                modifier = Modifier
                    .weight(1f, fill = false)
                    .pinnedEdge(scroll)
                    .verticalScroll(scroll)
                    .padding(
                        start = sheetSide,
                        end = sheetSide,
                        top = if (showHeader) 0.dp else SHEET_TOP,
                        bottom = SHEET_BOTTOM,
                    ),
            ) { content(sub, open) }
        }
    }
}
