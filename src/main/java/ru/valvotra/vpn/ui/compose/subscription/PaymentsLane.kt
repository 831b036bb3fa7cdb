/*
 * Builds the saved-payment-methods section: a horizontally scrolling lane of mini cards ending in
 * an add card, and below it the add instructions or a hint, plus error notes. PaymentsMethods
 * turns card gestures into changes on the shared PaymentsUi (frozen id order, menu target, confirm
 * mode, add panel, fly animation) and then calls the parent callbacks. PaymentsLane lays the cards
 * out, and each card writes its root-space bounds back through placeCard. makePrimary later reads
 * those bounds as the starting point of the fly, so a card that has not been measured yet changes
 * primary without one. LaneCard owns its hold scaling and tap pulse, and draws its shadow and
 * rings with the liftRing helper.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.unit.toSize
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.filterIsInstance
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.ui.compose.viewmodel.MethodsState

/**
 * A press must last this long before the card grows; a release that comes sooner cancels the wait,
 * so quick taps never scale the card.
 */
private const val HOLD_GROW_DELAY_MS = 90L
/**
 * Duration of the fade from full glow to none after a tap on the primary card.
 */
private const val TAP_GLOW_MS = 360
/**
 * Cap on the glow ring's alpha; the pulse value from 0 to 1 is multiplied by it.
 */
private const val TAP_GLOW_ALPHA = 0.85f
/**
 * Rises steeply and then settles, without overshoot, because both control-point y values are at
 * most 1.
 */
private val HoldEasing = CubicBezierEasing(0.2f, 0.9f, 0.3f, 1f)

/** Полоса сохранённых способов оплаты, а под ней — подсказка или инструкция добавления и ошибки. */
@Composable
fun PaymentsMethods(
    ui: PaymentsUi,
    lane: List<PaymentMethod>,
    server: List<PaymentMethod>,
    primaryId: Int?,
    data: PaymentsData,
    onMakePrimary: (Int) -> Unit,
    onRenew: () -> Unit,
    onDismissErrors: () -> Unit,
) {
    // Null unless the methods state is Loaded, so refreshing reads false in every other state.
    val cards = data.methods as? MethodsState.Loaded
    val refreshing = cards?.refreshing == true
    // Blocks makePrimary while a primary change is in flight or the list is refreshing.
    val busy = data.settingPrimaryId != null || refreshing
    // Запоминает порядок полосы и запускает полёт карты, затем просит сменить основной способ.
    val makePrimary = makePrimary@ { m: PaymentMethod ->
        onDismissErrors()
        // Errors are dismissed and the add panel is closed before the early return, so even a tap
        // on the current primary closes them.
        ui.addOpen = false
        // A tap on the current primary or during busy sends no request; LaneCard still flashes its
        // glow for the primary card.
        if ((primaryId != null && m.id == primaryId) || busy) return@makePrimary
        // Stores the lane's id order only when no snapshot exists yet, and keeps an existing one.
        if (ui.order == null) ui.order = lane.map(PaymentMethod::id)
        // The card's last reported root bounds; null if it was never measured, and then no fly
        // starts.
        val from = ui.cards[m.id]
        if (from != null) {
            val cur = server.firstOrNull { it.id == primaryId }
            // The key counts up from the previous fly, or from 0 if there was none (3 becomes 4),
            // so each fly is distinct. cur is null when primaryId is null or missing from the
            // server list.
            ui.fly = Fly((ui.fly?.key ?: 0) + 1, from, cur)
        }
        // The request goes out whether or not a fly was started.
        onMakePrimary(m.id)
    }
    // Повторный тап по той же карте закрывает меню.
    val toggleMenu = toggleMenu@ { m: PaymentMethod ->
        onDismissErrors()
        // Closing the open menu works even while refreshing; opening a menu is blocked during a
        // refresh.
        if (ui.menuFor == m.id) ui.closeMenu() else {
            if (refreshing) return@toggleMenu
            if (ui.order == null) ui.order = lane.map(PaymentMethod::id)
            // false opens the normal menu; askUnlink passes true to go straight to confirmation.
            ui.openMenu(m.id, false)
        }
    }
    // Открывает меню сразу в режиме подтверждения отвязки.
    val askUnlink = { m: PaymentMethod ->
        onDismissErrors()
        if (!refreshing) ui.openMenu(m.id, true)
    }
    // Flips the add panel. makePrimary is the only one of these handlers that closes it.
    val toggleAdd = { ui.addOpen = !ui.addOpen }

    PaymentsLane(ui, lane, primaryId, makePrimary, toggleMenu, askUnlink, toggleAdd)
    Column(
        Modifier
            .fillMaxWidth()
            .animateContentSize(sectionSize()),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The add instructions replace the hint. The hint is left out when laneHintText returns
        // null, and litKey is passed on so a new value flashes it.
        if (ui.addOpen) AddMethodInfo(addMethodText(server), onRenew) else laneHintText(lane.size)?.let { LaneHint(it, ui.litKey) }
        // Both errors can show at once, stacked below the hint with 8dp between them.
        data.primaryError?.let { PayErrorNote("Не удалось сделать основным", it, Modifier.padding(top = 8.dp)) }
        data.unlinkError?.let { PayErrorNote("Не удалось отвязать способ", it, Modifier.padding(top = 8.dp)) }
    }
}

/** Горизонтально прокручиваемый ряд карт; после разделителя — карточка «+ добавить». Ряд выходит
 * за края на [LocalSheetBleed], а внутренние отступы возвращают первую карту на место. */
@Composable
private fun PaymentsLane(
    ui: PaymentsUi,
    lane: List<PaymentMethod>,
    primaryId: Int?,
    onPrimary: (PaymentMethod) -> Unit,
    onMenu: (PaymentMethod) -> Unit,
    onConfirm: (PaymentMethod) -> Unit,
    onAdd: () -> Unit,
) {
    // The row is widened by bleed on each side. Start padding of bleed puts the first card back in
    // line, and the end gets 12dp more so the add card does not sit flush.
    val bleed = LocalSheetBleed.current
    val scroll = rememberScrollState()
    Row(
        Modifier
            .laneBleed(bleed)
            .testTag("payments_lane")
            .horizontalScroll(scroll)
            .padding(start = bleed, end = 12.dp + bleed, top = 15.dp, bottom = 6.dp),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Spacers go only between cards, so n cards get n−1 gaps of 8dp; an empty lane shows just
        // the divider and the add card.
        lane.forEachIndexed { i, m ->
            if (i > 0) Spacer(Modifier.width(8.dp))
            // confirm is true only for the card whose menu is open. Each card reports its bounds
            // under its id, and makePrimary reads them.
            LaneCard(
                m = m,
                primary = primaryId != null && m.id == primaryId,
                open = ui.menuFor == m.id,
                confirm = ui.menuFor == m.id && ui.confirming,
                onPrimary = { onPrimary(m) },
                onOpen = { onMenu(m) },
                onConfirm = { onConfirm(m) },
                onMeasured = { r -> ui.placeCard(m.id, r) },
            )
        }
        // Тонкий вертикальный разделитель между картами и «+ добавить».
        Box(
            Modifier
                .padding(horizontal = 13.dp)
                .width(1.dp)
                .height(LaneCardHeight)
                .background(
                    Brush.verticalGradient(
                        0f to Color.White.copy(alpha = 0f),
                        0.25f to Color.White.copy(alpha = 0.22f),
                        0.8f to Color.White.copy(alpha = 0.22f),
                        1f to Color.White.copy(alpha = 0f),
                    ),
                ),
        )
        // Always present, even when the lane is empty.
        AddMethodCard(onAdd)
    }
}

/** Мини-карта сохранённого способа: тап — сделать основным, долгий тап — меню. Основная карта
 * вне меню помечается ✓-бейджем и кольцом выделения. */
@Composable
private fun LaneCard(
    m: PaymentMethod,
    primary: Boolean,
    open: Boolean,
    confirm: Boolean,
    onPrimary: () -> Unit,
    onOpen: () -> Unit,
    onConfirm: () -> Unit,
    onMeasured: (Rect) -> Unit,
) {
    // Shared by the press collector and combinedClickable, so the hold effect sees the same
    // presses the click handler gets.
    val interactionSource = remember { MutableInteractionSource() }
    var holding by remember { mutableStateOf(false) }
    // Удержание увеличивает карту с небольшой задержкой; отпуск возвращает её.
    LaunchedEffect(interactionSource) {
        // collectLatest cancels a pending delay when Release or Cancel arrives, so a 50ms press
        // never sets holding; any non-Press interaction resets it.
        interactionSource.interactions.filterIsInstance<PressInteraction>().collectLatest {
            if (it is PressInteraction.Press) {
                delay(HOLD_GROW_DELAY_MS)
                holding = true
            } else {
                holding = false
            }
        }
    }
    val haptic = LocalHapticFeedback.current
    val scope = rememberCoroutineScope()
    // Вспышка кольца при тапе по основной карте.
    val pulse = remember { Animatable(0f) }

    // open takes priority over holding: a long press that opens the menu while still held scales
    // to 1.04, not 1.05.
    val grow by animateFloatAsState(
        targetValue = if (open) 1.04f else if (holding) 1.05f else 1f,
        animationSpec = tween(durationMillis = 400, easing = HoldEasing),
        label = "payments_card_hold",
    )
    val desc = paymentMethodLabel(m)
    // The danger color appears only in confirm mode; the border is drawn only while the menu is
    // open.
    val border = if (confirm) PayDanger.copy(alpha = 0.85f) else PayBrand
    // The badge and selection ring are hidden while the menu is open.
    val showBadge = primary && !open
    Box(
        modifier = Modifier
            .size(LaneCardWidth, LaneCardHeight)
            .onGloballyPositioned { onMeasured(Rect(it.positionInRoot(), it.size.toSize())) }
            .graphicsLayer {
                scaleX = grow
                scaleY = grow
            }
            .drawWithCache {
                // Shadow paints are built only when the cache is rebuilt. onDrawBehind reads
                // pulse.value, so glow frames redraw without rebuilding them.
                val restShadow = shadowPaint(10.dp, 6.dp, Color.Black.copy(alpha = 0.36f))
                val liftShadow = shadowPaint(22.dp, 10.dp, Color.Black.copy(alpha = 0.5f))
                onDrawBehind {
                    if (open) {
                        softShadow(LaneCardCorner, liftShadow)
                        liftRing(LaneCardCorner, border)
                    } else {
                        softShadow(LaneCardCorner, restShadow)
                        if (showBadge) selectionRing(LaneCardCorner)
                        // The glow ring shows only when the menu is closed; at value 0 nothing is
                        // drawn.
                        val glow = pulse.value
                        if (glow > 0f) liftRing(LaneCardCorner, PayBrand.copy(alpha = glow * TAP_GLOW_ALPHA))
                    }
                }
            }
            .semantics {
                selected = primary
                contentDescription = (if (primary) "Основной: " else "Сохранённый: ") + desc
                // Make primary is offered only for non-primary cards. Unlink is always offered and
                // goes straight to confirm mode, skipping the long-press menu.
                customActions = buildList {
                    if (!primary) add(CustomAccessibilityAction("Сделать основным") { onPrimary(); true })
                    add(CustomAccessibilityAction("Отвязать") { onConfirm(); true })
                }
            }
            .combinedClickable(
                interactionSource = interactionSource,
                indication = null,
                onClickLabel = if (primary) null else "Сделать основным",
                onLongClickLabel = "Отвязать",
                onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    onOpen()
                },
                onClick = {
                    if (primary) {
                        // Each tap snaps to full glow and fades over 360ms; a second tap
                        // interrupts the running fade and starts again from 1.
                        scope.launch {
                            pulse.snapTo(1f)
                            pulse.animateTo(0f, tween(TAP_GLOW_MS))
                        }
                    }
                    onPrimary()
                },
            )
            .testTag(PaymentsTags.card(m.id)),
    ) {
        // Inner semantics are cleared so screen readers announce only the outer card description
        // and its actions.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .methodFace(savedFaceOf(m), LaneCardShape, LaneCardCorner)
                .clearAndSetSemantics {},
        ) {
            SavedCardText(m, primary)
        }
        // Shifted 7dp past the top-right corner and drawn above siblings through zIndex.
        if (showBadge) {
            CheckBadge(
                Modifier
                    .align(Alignment.TopEnd)
                    .offset(x = 7.dp, y = (-7).dp)
                    .zIndex(2f),
            )
        }
    }
}

/** Кольцо вокруг карты цветом [color], отделённое от неё зазором цвета подложки полосы. */
private fun DrawScope.liftRing(corner: Dp, color: Color) {
    // With gap 2dp and ring 1.5dp, the outer rect starts 3.5dp outside the card, is 7dp larger and
    // has a radius 3.5dp larger.
    val gap = 2.dp.toPx()
    val ring = 1.5.dp.toPx()
    val radius = corner.toPx()
    val outer = -gap - ring
    val outerGrow = (gap + ring) * 2f
    drawRoundRect(
        color,
        topLeft = Offset(outer, outer),
        size = Size(size.width + outerGrow, size.height + outerGrow),
        cornerRadius = CornerRadius(radius + gap + ring),
    )
    // Paints the inner 2dp band in the lane background color, leaving a 1.5dp colored ring; the
    // card face is drawn over the center.
    val innerGrow = gap * 2f
    drawRoundRect(
        LaneSheet,
        topLeft = Offset(-gap, -gap),
        size = Size(size.width + innerGrow, size.height + innerGrow),
        cornerRadius = CornerRadius(radius + gap),
    )
}

/** Карточка «+ добавить» в конце полосы: пунктирная рамка, тап открывает инструкцию добавления. */
@Composable
private fun AddMethodCard(onAdd: () -> Unit) {
    // Alpha 0.90 keeps the plus slightly dimmer than pure white.
    val plusColor = Color.White.copy(alpha = 0.90f)
    Box(
        Modifier
            .size(LaneCardWidth, LaneCardHeight)
            .clip(LaneCardShape)
            .background(Color.White.copy(alpha = 0.015f))
            .drawBehind { dashedFrame(LaneCardCorner, 1.5.dp, Color.White.copy(alpha = 0.24f)) }
            .clickable(onClick = onAdd, role = Role.Button, onClickLabel = "Как добавить")
            .semantics { contentDescription = "Новый способ: как добавить" }
            .testTag("payments_add_card"),
    ) {
        // SpaceBetween pins the НОВЫЙ header to the top and the two-line label to the bottom.
        Column(
            Modifier
                .fillMaxSize()
                .padding(start = 11.dp, top = 9.dp, end = 10.dp, bottom = 8.dp),
            verticalArrangement = Arrangement.SpaceBetween,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier.height(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(5.dp),
            ) {
                PlusCircle(16.dp, 10.dp, 3f, plusColor)
                Text(
                    "НОВЫЙ",
                    color = PayZinc300,
                    maxLines = 1,
                    softWrap = false,
                    style = sheetText(9, 11, FontWeight.ExtraBold, letterSpacing = 1.2.sp),
                )
            }
            Column(
                Modifier,
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    "Способ",
                    color = PayZinc300,
                    maxLines = 1,
                    softWrap = false,
                    style = sheetText(14, 17, FontWeight.Bold),
                )
                Text(
                    "при оплате",
                    color = PayZinc400,
                    maxLines = 1,
                    softWrap = false,
                    style = sheetText(9, 12, FontWeight.SemiBold).copy(fontSize = 9.5.sp),
                )
            }
        }
    }
}

/** Подсказка под полосой. При положительном [litKey] текст подсвечивается брендовым цветом
 * и через 1200 мс плавно гаснет. */
@Composable
private fun LaneHint(text: String, litKey: Int) {
    // Starts at 0, so the hint shows in plain zinc until a positive litKey arrives.
    val lit = remember { Animatable(0f) }
    // Keyed on litKey, so each new positive value restarts the flash: full brand at once, held
    // 1200ms, then faded over 250ms. A key of 0 or below does nothing.
    LaunchedEffect(litKey) {
        if (litKey > 0) {
            lit.snapTo(1f)
            delay(1200)
            lit.animateTo(0f, tween(250))
        }
    }
    // At lit 0.5 the color sits halfway between zinc and brand; the icon and the text share this
    // tint.
    val tint = lerp(PayZinc400, PayBrand, lit.value)
    Row(
        Modifier
            .padding(top = 2.dp)
            .fillMaxWidth()
            .testTag("payments_hint"),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Canvas(Modifier.size(14.dp)) { holdGlyph(tint) }
        // Longer hints wrap to a second line and are cut off after it.
        Text(text, color = tint, maxLines = 2, style = sheetText(11, 15, FontWeight.Normal))
    }
}

/** Значок «удержание» в сетке 16×16: точка в центре и пунктирное кольцо вокруг неё. */
private fun DrawScope.holdGlyph(color: Color) {
    // u maps the 16-unit grid onto the smaller side; on the 14dp canvas u is 0.875dp, so the dot
    // radius is about 2dp.
    val u = size.minDimension / 16f
    val c = Offset(8f * u, 8f * u)
    val r = 2.3f * u
    drawCircle(color, radius = r, center = c)
    // The dash length equals the dot radius r, with gaps of 1.9u, on a ring of radius 5.9u.
    drawCircle(
        color, radius = 5.9f * u, center = c,
        style = Stroke(1.3f * u, pathEffect = PathEffect.dashPathEffect(floatArrayOf(r, 1.9f * u))),
    )
}
