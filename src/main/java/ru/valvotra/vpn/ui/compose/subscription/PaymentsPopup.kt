/*
 * Shows a per-method action popup above the payments screen: PaymentsPopupLayer resolves the open
 * method from PaymentsUi and PaymentsData, dims everything except a hole around the method's card,
 * and shows a card holding either an unlink row or the unlink confirm. PopupPlacement measures
 * that card and a nub and positions them against the anchor rect in layer-local coordinates. The
 * layer records its own root position in ui.layerAt, which turns the root-space anchor and header
 * values into local ones. One Animatable, appear, drives the scrim alpha and the card's alpha,
 * slide and scale. Unlinking goes through UnlinkButtons, whose confirm acts only while its press
 * arm reports armed.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.layout.MeasurePolicy
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt
import ru.valvotra.vpn.ui.compose.viewmodel.MethodsState

/**
 * Default text of the destructive button in UnlinkButtons; callers may pass another label.
 */
const val UNLINK_CONFIRM_LABEL = "ОТВЯЗАТЬ"

/** Ease-out curve for the popup's appear animation. */
val PopEasing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)

/**
 * Menu-mode fill and edge; nub() uses the same pair, so the nub matches the card it hangs from.
 */
private val MenuFill = Color(0xFF151B17)
private val MenuEdge = Color(0xFF2E3430)
/**
 * Confirm-mode counterparts, chosen by the confirming flag for the card background, its border and
 * the nub.
 */
val ConfirmFill = Color(0xFF18100E)
val ConfirmEdge = Color(0xFF4F1E1C)

/**
 * Vertical gap between the anchor card and the nub tip; PopupPlacement and the scroll-overflow
 * check both add it, so the two stay in step.
 */
private val WinGap = 6.dp
/**
 * Kept from the layer's left and right edges, and added below the status bar and header when
 * computing topMin.
 */
val WinMargin = 8.dp
/**
 * Nub canvas size; PopupPlacement measures the nub with exactly these fixed constraints.
 */
val NubWidth = 16.dp
val NubHeight = 8.dp

/**
 * The per-method menu and its unlink confirm, drawn above the whole screen.
 * Anchored to the method's card, over a dimmed scrim with a hole around that card;
 * the popup is a card with a tapered nub pointing at the anchor, fading and scaling in
 * from the nub end.
 */
@Composable
fun PaymentsPopupLayer(
    ui: PaymentsUi,
    data: PaymentsData,
    onUnlink: (Int) -> Unit,
    onDismissErrors: () -> Unit,
) {
    // A null menuFor means no menu is open, so nothing is emitted.
    val methodId = ui.menuFor ?: return
    // Any state other than Loaded yields an empty list, so the lookup fails and the menu closes
    // below.
    val methods = (data.methods as? MethodsState.Loaded)?.methods.orEmpty()
    val method = methods.find { it.id == methodId }
    val anchor = ui.menuCard
    if (method == null || anchor == null) {
        // The method or its card is gone: close the menu.
        LaunchedEffect(methodId) { ui.closeMenu() }
        return
    }
    // Registered only while the popup is shown, so back closes the menu before anything else
    // handles it.
    BackHandler { ui.closeMenu() }

    val me = data.meMethod
    val effectivePrimary = primaryIdOf(methods, me?.id, data.optimisticPrimaryId)
    // Auto-renew counts only when at least one method exists; it feeds unlinkWords and, for the
    // last method, ui.lastUnlink.
    val autoRenew = data.autoRenew && methods.isNotEmpty()

    // Keyed on methodId: opening another method's menu replays from 0, while switching to the
    // confirm view does not.
    val appear = remember(methodId) { Animatable(0f) }
    LaunchedEffect(methodId) {
        appear.animateTo(1f, tween(220, easing = PopEasing))
    }

    val d = LocalDensity.current
    val margin = with(d) { WinMargin.roundToPx() }
    // Highest local y the popup may take. Example: status bar 72px plus margin 24 gives 96;
    // headerBottom 330 with layerAt.y 0 gives 354; topMin is 354.
    val topMin = maxOf(
        WindowInsets.statusBars.getTop(d) + margin,
        (ui.headerBottom - ui.layerAt.y).roundToInt() + margin,
    )

    // If the popup (card + nub) would rise above topMin, scroll the content up by the
    // overflow so the whole pair stays on screen.
    val popupHeight = remember(methodId) { mutableIntStateOf(0) }
    // The anchor card from root space shifted by the layer origin; the scrim hole and
    // PopupPlacement both use this local rect.
    val anchorLocal = Rect(
        anchor.left - ui.layerAt.x, anchor.top - ui.layerAt.y,
        anchor.right - ui.layerAt.x, anchor.bottom - ui.layerAt.y,
    )
    // Reruns when the measured height changes, for example when the confirm view makes the card
    // taller.
    LaunchedEffect(methodId, ui.confirming, popupHeight.intValue) {
        // Zero means the card has not been measured yet.
        if (popupHeight.intValue <= 0) return@LaunchedEffect
        // Example: card 200px, gap plus nub 42px gives pairH 242; anchor top 300 gives desired 58;
        // topMin 96 gives overflow 38; scroll at 500 animates to 462. At scroll 0 nothing moves
        // and PopupPlacement clamps y to topMin instead.
        val pairH = popupHeight.intValue +
            with(d) { (WinGap + NubHeight).toPx() }
        val desired = anchorLocal.top - pairH
        val overflow = topMin - desired
        if (overflow > 0f && ui.scroll.value > 0) {
            ui.scroll.animateScrollTo((ui.scroll.value - overflow.roundToInt()).coerceAtLeast(0))
        }
    }

    // Its root position goes into ui.layerAt, the origin every anchor conversion above subtracts.
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { ui.layerAt = it.positionInRoot() },
    ) {
        // Scrim: dims everything but a rounded hole around the anchor card; a tap or
        // long press on it closes the menu.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = appear.value.coerceIn(0f, 1f) }
                .pointerInput(methodId) {
                    // A tap or a long press anywhere on the scrim closes the menu.
                    detectTapGestures(
                        onLongPress = { ui.closeMenu() },
                        onTap = { ui.closeMenu() },
                    )
                }
                .testTag("payments_popup_scrim"),
        ) {
            // The hole is 4dp larger than the card on each side, with 18dp corners.
            val inset = 4.dp.toPx()
            val scrim = Path().apply {
                // Even-odd filling leaves the area covered by both the full rect and the rounded
                // rect unpainted, so the anchor card shows undimmed.
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                addRoundRect(
                    RoundRect(
                        anchorLocal.left - inset, anchorLocal.top - inset,
                        anchorLocal.right + inset, anchorLocal.bottom + inset,
                        CornerRadius(18.dp.toPx()),
                    ),
                )
            }
            drawPath(scrim, Color.Black.copy(alpha = 0.42f))
        }
        // The card Box must come first and the nub Canvas second: PopupPlacement reads them as
        // measurables[0] and [1].
        PopupPlacement(
            card = anchorLocal,
            confirming = ui.confirming,
            topMin = topMin,
            appear = { appear.value },
        ) {
            // The measured height feeds popupHeight, which drives the scroll effect above.
            Box(
                Modifier
                    .onSizeChanged { popupHeight.intValue = it.height }
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (ui.confirming) ConfirmFill else MenuFill)
                    .border(
                        1.dp,
                        if (ui.confirming) ConfirmEdge else MenuEdge,
                        RoundedCornerShape(16.dp),
                    )
                    // Stop taps inside the popup from reaching the scrim layer.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .semantics(mergeDescendants = false) {
                        // Gives accessibility services a pane title naming the method.
                        paneTitle = "Действия: ${paymentMethodLabel(method)}"
                    }
                    .testTag("payments_popup"),
            ) {
                if (ui.confirming) {
                    val words = unlinkWords(methods, method, effectivePrimary, autoRenew)
                    // Busy only while this method is being unlinked. On confirm, errors are
                    // dismissed, lastUnlink is recorded only when removing the sole method, and
                    // the menu closes before onUnlink runs.
                    UnlinkConfirm(
                        busy = data.unlinkingId == method.id,
                        words = words,
                        onCancel = ui::closeMenu,
                        onConfirm = {
                            onDismissErrors()
                            if (methods.size == 1) ui.lastUnlink = autoRenew
                            ui.closeMenu()
                            onUnlink(method.id)
                        },
                    )
                } else {
                    // The confirm view replaces the row in the same popup; its new height
                    // retriggers the scroll effect.
                    UnlinkItem(onClick = { ui.confirming = true })
                }
            }
            Canvas(Modifier.size(NubWidth, NubHeight)) {
                nub(confirming = ui.confirming)
            }
        }
    }
}

/**
 * Places the popup card above [card] (or below it when [flipBelow] is set and there is
 * no room above [topMin]), with the nub pointing at the card's center.
 */
@Composable
fun PopupPlacement(
    card: Rect,
    confirming: Boolean,
    topMin: Int,
    appear: () -> Float,
    flipBelow: Boolean = false,
    content: @Composable () -> Unit,
) {
    Layout(
        content = content,
        modifier = Modifier.fillMaxSize().graphicsLayer {
            alpha = appear().coerceIn(0f, 1f)
        },
        measurePolicy = remember(confirming, card, flipBelow, topMin, appear) {
        // The appear lambda is read only inside graphics-layer blocks, so animation frames change
        // draw properties without re-measuring.
        MeasurePolicy { measurables, constraints ->
            val availableWidth = constraints.maxWidth
            val availableHeight = constraints.maxHeight
            val margin = WinMargin.roundToPx()
            // Width left after both margins, never negative.
            val maxInsideMargins = (availableWidth - margin * 2).coerceAtLeast(0)
            // Confirm gets a fixed width, the menu 180–300dp. Example at density 3 on 1080px:
            // margins 24 leave 1032, so confirm is 900px wide.
            val cardConstraints = if (confirming) {
                val width = minOf(300.dp.roundToPx(), maxInsideMargins)
                Constraints(minWidth = width, maxWidth = width)
            } else {
                Constraints(
                    minWidth = minOf(180.dp.roundToPx(), maxInsideMargins),
                    maxWidth = minOf(300.dp.roundToPx(), maxInsideMargins),
                )
            }
            // Order matters: index 0 is the card, index 1 the nub.
            val popup = measurables[0].measure(cardConstraints)
            val nubPlaceable = measurables[1].measure(
                Constraints.fixed(NubWidth.roundToPx(), NubHeight.roundToPx()),
            )

            // Keeps the nub at least 14dp inside the anchor's on-screen part.
            val nubInset = 14.dp.toPx()
            val anchorLeft = card.left.coerceAtLeast(0f)
            val anchorRight = card.right.coerceAtMost(availableWidth.toFloat())
            val anchorCenter = (card.left + card.right) / 2f
            // Clamped only when the visible anchor is wider than 28dp. Example: card −100..200
            // clips to 0..200 with center 50; at density 3 the range is 42..158, so 50 stays and
            // 20 would become 42.
            val nubCenter = if (anchorRight - anchorLeft > nubInset * 2f) {
                anchorCenter.coerceIn(anchorLeft + nubInset, anchorRight - nubInset)
            } else {
                anchorCenter
            }

            // Centers the card on the nub, then clamps it inside the margins; coerceAtLeast keeps
            // the range valid when the card is wider than the space.
            val x = (nubCenter - popup.width / 2f).roundToInt()
                .coerceIn(margin, (availableWidth - margin - popup.width).coerceAtLeast(margin))
            // The nub overlaps the card's edge by this amount, drawing over the card's 1dp border
            // line.
            val onePx = 1.dp.roundToPx()
            // Card top so that card plus nub, less the overlap, ends WinGap above the anchor.
            // Example: top 600, gap 18, card 300, nub 24, overlap 3 gives 261.
            val aboveY = (card.top - WinGap.toPx() - (popup.height + nubPlaceable.height - onePx))
                .roundToInt()
            // Flips only when the caller allows it and there is no room; otherwise y is pushed
            // down to topMin.
            val below = flipBelow && aboveY < topMin
            val y = if (below) {
                (card.bottom + WinGap.toPx()).roundToInt() + nubPlaceable.height - onePx
            } else {
                aboveY.coerceAtLeast(topMin)
            }
            // Nub center relative to the card, kept 18dp from its 16dp-rounded corners;
            // coerceAtLeast prevents an inverted range on narrow cards.
            val localNubCenter = (nubCenter - x).roundToInt()
                .coerceIn(18.dp.roundToPx(), (popup.width - 18.dp.roundToPx()).coerceAtLeast(18.dp.roundToPx()))

            // Fills all available space, so x and y are layer-relative.
            layout(availableWidth, availableHeight) {
                popup.placeWithLayer(x, y) {
                    val progress = appear().coerceIn(0f, 1f)
                    // The card starts 8dp toward the anchor at 94% scale and settles at progress
                    // 1.
                    translationY = (if (below) -1f else 1f) * (1f - progress) * 8.dp.toPx()
                    transformOrigin = TransformOrigin(
                        pivotFractionX = localNubCenter.toFloat() / popup.width.coerceAtLeast(1),
                        pivotFractionY = if (below) 0f else 1f, // grow from the nub end
                    )
                    val s = 0.94f + 0.06f * progress
                    scaleX = s
                    scaleY = s
                }
                if (below) {
                    // Rotated 180° so its tip points up at the anchor, placed just above the card.
                    nubPlaceable.placeWithLayer(
                        x = x + localNubCenter - nubPlaceable.width / 2,
                        y = y - nubPlaceable.height + onePx,
                    ) {
                        rotationZ = 180f
                    }
                } else {
                    nubPlaceable.place(
                        x = x + localNubCenter - nubPlaceable.width / 2,
                        y = y + popup.height - onePx,
                    )
                }
            }
        }
},
    )
}

/** Draws the tapered nub from the popup card toward its anchor, filled and edged. */
fun DrawScope.nub(confirming: Boolean) {
    val w = size.width
    val h = size.height
    // The tip stops 1dp above the bottom so the round stroke cap stays inside the canvas.
    val nub = Path().apply {
        moveTo(0f, 0f)
        lineTo(w / 2f, h - 1.dp.toPx())
        lineTo(w, 0f)
        close()
    }
    drawPath(nub, if (confirming) ConfirmFill else MenuFill)
    // Open path with only the two slanted sides: no line is drawn where the nub joins the card;
    // ends are inset half the stroke width.
    val edge = Path().apply {
        moveTo(0.5.dp.toPx(), 0f)
        lineTo(w / 2f, h - 1.dp.toPx())
        lineTo(w - 0.5.dp.toPx(), 0f)
    }
    drawPath(
        edge,
        if (confirming) ConfirmEdge else MenuEdge,
        style = Stroke(1.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
    )
}

/** "Отвязать" menu row: the unlink glyph in a danger-tinted chip, then the label. */
@Composable
private fun UnlinkItem(onClick: () -> Unit) {
    Row(
        Modifier
            .defaultMinSize(minHeight = 48.dp) // a11y touch target
            .clickable(onClick = onClick, role = Role.Button)
            .padding(start = 12.dp, end = 14.dp, top = 8.dp, bottom = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Box(
            Modifier
                .size(28.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(PayDanger.copy(alpha = 0.08f))
                .border(1.dp, PayDanger.copy(alpha = 0.32f), RoundedCornerShape(9.dp)),
            contentAlignment = Alignment.Center,
        ) {
            // The glyph scales to the 15dp canvas.
            Canvas(Modifier.size(15.dp)) { unlinkGlyph(PayUnlinkInk) }
        }
        Text(
            "Отвязать", color = PayUnlinkInk,
            softWrap = false, maxLines = 1,
            style = sheetText(13, 17, FontWeight.SemiBold),
        )
    }
}

/** Unlink icon on a 24-unit grid: two chain-link halves and a diagonal slash, stroke 2. */
fun DrawScope.unlinkGlyph(color: Color) {
    // One grid unit; on the 15dp canvas u is 0.625dp, so the stroke is 1.25dp.
    val u = size.minDimension / 24f
    val s = Stroke(width = 2f * u, cap = StrokeCap.Round, join = StrokeJoin.Round)
    val link = Path().apply {
        moveTo(10f * u, 8f * u); lineTo(7.5f * u, 8f * u)
        // Each cubic pair traces a half circle of radius 4 around (7.5, 12); 2.21 is the usual
        // circle control offset for that radius.
        cubicTo(5.29f * u, 8f * u, 3.5f * u, 9.79f * u, 3.5f * u, 12f * u)
        cubicTo(3.5f * u, 14.21f * u, 5.29f * u, 16f * u, 7.5f * u, 16f * u)
        lineTo(10f * u, 16f * u)
    }
    // Mirror of the first half about x = 12.
    val link2 = Path().apply {
        moveTo(14f * u, 8f * u); lineTo(16.5f * u, 8f * u)
        cubicTo(18.71f * u, 8f * u, 20.5f * u, 9.79f * u, 20.5f * u, 12f * u)
        cubicTo(20.5f * u, 14.21f * u, 18.71f * u, 16f * u, 16.5f * u, 16f * u)
        lineTo(14f * u, 16f * u)
    }
    drawPath(link, color, style = s)
    drawPath(link2, color, style = s)
    // Slash from corner to corner, from (4.5, 4.5) to (19.5, 19.5) on the grid.
    drawLine(
        color,
        start = Offset(4.5f * u, 4.5f * u),
        end = Offset(19.5f * u, 19.5f * u),
        strokeWidth = 2f * u,
        cap = StrokeCap.Round,
    )
}

/**
 * The unlink confirm body: the question, then lead + amber accent + tail from
 * [unlinkWords], then the cancel/confirm buttons.
 */
@Composable
private fun UnlinkConfirm(
    words: UnlinkWords,
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    Column(
        Modifier.fillMaxWidth().padding(12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            words.question,
            color = Color.White,
            style = sheetText(13, 17, FontWeight.SemiBold),
        )
        // With no accent, lead and tail are joined directly.
        val tail = buildAnnotatedString {
            append(words.lead)
            words.accent?.let {
                withStyle(SpanStyle(color = PayAmber)) { append(it) }
            }
            append(words.tail)
        }
        Text(
            tail, color = PayZinc300, style = sheetText(12, 17, FontWeight.Normal),
            modifier = Modifier.padding(top = 6.dp),
        )
        UnlinkButtons(busy = busy, onCancel = onCancel, onConfirm = onConfirm)
    }
}

/**
 * Отмена + ОТВЯЗАТЬ, with the destructive action on the right.
 *
 * ОТВЯЗАТЬ is guarded by [armedPress]: the confirm only fires once the press arm is
 * armed. Both buttons are disabled while [busy].
 */
@Composable
fun UnlinkButtons(
    busy: Boolean,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
    confirmLabel: String = UNLINK_CONFIRM_LABEL,
) {
    Row(
        Modifier.fillMaxWidth().padding(top = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        val radius = RoundedCornerShape(12.dp)
        // Weights 1 and 1.2 make the confirm button slightly wider than cancel.
        Box(
            Modifier.weight(1f).height(44.dp) // >= 44dp min touch target
                .clip(radius)
                .background(Color.White.copy(alpha = 0.04f))
                .border(1.dp, Color.White.copy(alpha = 0.08f), radius)
                .clickable(enabled = !busy, role = Role.Button, onClick = onCancel),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                "Отмена", color = PayZinc300,
                maxLines = 1,
                style = sheetText(13, 16, FontWeight.SemiBold),
            )
        }
        // The same arm drives armedPress and the click check below.
        val arm = rememberPressArm(UNLINK_ARM_MS, false)
        Box(
            Modifier.weight(1.2f).height(44.dp) // >= 44dp min touch target
                .clip(radius)
                .background(if (busy) PayDanger.copy(alpha = 0.5f) else PayDanger)
                .armedPress(arm)
                // Disabled while unlinking.
                .clickable(enabled = !busy, role = Role.Button) {
                    // A click while the arm is not armed does nothing.
                    if (arm.armed) onConfirm()
                },
            contentAlignment = Alignment.Center,
        ) {
            Text(
                confirmLabel, color = Color(0xFF200404),
                maxLines = 1,
                style = sheetText(13, 16, FontWeight.ExtraBold, letterSpacing = 0.4.sp),
            )
        }
    }
}
