/*
 * The code renders the payments bottom sheet and works out what it shows from a PaymentsData
 * snapshot. PaymentsSheet counts how many times the sheet has been opened and records which
 * methods load was visible before each opening. It then builds one PaymentsUi per opening and
 * passes it to the header, the content and the popup layer. PaymentsContent derives the primary
 * method, a lane order that is fixed once per session, the effective auto-renew state, the charge
 * timeline and the unlink notice. It then animates between the loading, failed, lane, add-info and
 * empty views. User actions go only to the callbacks or to fields on the shared PaymentsUi.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.defaultMinSize
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.time.Instant
import java.time.ZoneId
import ru.valvotra.vpn.ui.compose.viewmodel.MethodsState

/**
 * Шторка «Оплата»: автопродление, способы оплаты и история платежей.
 * Источник правды — [PaymentsData]; действия — колбэки.
 */
@Composable
fun PaymentsSheet(
    visible: Boolean,
    data: PaymentsData,
    onToggleAutoRenew: (Boolean) -> Unit,
    onMakePrimary: (savedPaymentMethodId: Int) -> Unit,
    onUnlink: (savedPaymentMethodId: Int) -> Unit,
    onRetryMethods: () -> Unit,
    onRetryHistory: () -> Unit,
    onRenew: () -> Unit,
    onDismissErrors: () -> Unit,
    onDismiss: () -> Unit,
    insets: WindowInsets = WindowInsets.navigationBars,
    // null — текущее время и системный часовой пояс; тесты передают фиксированные.
    now: Instant? = null,
    canvasZone: ZoneId? = null,
) {
    // The remembered Sessions object outlives each show and hide, so the counter and the last seen
    // load carry over from one opening to the next.
    val sessions = remember { Sessions() }
    // Каждое открытие шторки начинает новую сессию: загрузка, увиденная до открытия, считается устаревшей.
    if (visible && !sessions.open) {
        // This block runs only on a hidden-to-visible edge, because open is updated just below it.
        // Further recompositions while visible do not bump n again. Example: the sheet is closed
        // with load A last seen; on opening, n goes from 1 to 2 and staleLoad becomes A.
        sessions.n++
        sessions.staleLoad = sessions.seenLoad
    }
    sessions.open = visible
    // This is recorded after the edge check, so staleLoad above receives the previous
    // composition's load and not the current one. It is null whenever methods are not Loaded.
    sessions.seenLoad = (data.methods as? MethodsState.Loaded)?.load
    val n = sessions.n
    // Keying on n gives each opening a fresh PaymentsUi, with no order, notice or menu carried
    // over. Closing leaves n unchanged, so the same instance stays alive while the sheet hides.
    val screen = remember(n) { PaymentsUi(sessions.staleLoad) }
    // When no instant is passed, the clock is read on every recomposition, so the timeline only
    // advances when something else recomposes.
    val nowInstant = now ?: Instant.now()
    val zone = canvasZone ?: ZoneId.systemDefault()
    // The effect is keyed on visible, so it runs on the first composition and on each change, and
    // it closes the menu only when the sheet becomes hidden.
    LaunchedEffect(visible) { if (!visible) screen.closeMenu() }

    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // The shell receives the session number as its current key while visible and null while
        // hidden. The two content lambda parameters are ignored.
        SubscriptionSheetShell(
            current = if (visible) n else null,
            onDismiss = onDismiss,
            insets = insets,
            state = screen.scroll,
            header = { PaymentsHeader(screen, onDismiss) },
        ) { _, _ ->
            PaymentsContent(
                screen = screen,
                data = data,
                nowInstant = nowInstant,
                zone = zone,
                onToggleAutoRenew = onToggleAutoRenew,
                onMakePrimary = onMakePrimary,
                onRetryMethods = onRetryMethods,
                onRetryHistory = onRetryHistory,
                onRenew = onRenew,
                onDismissErrors = onDismissErrors,
            )
        }
        // The popup layer is composed only while visible, so it leaves composition as soon as
        // visible turns false.
        if (visible) PaymentsPopupLayer(screen, data, onUnlink, onDismissErrors)
    }
}

/** Содержимое шторки: уведомление об отвязке, плановое списание, способы оплаты и история. */
@Composable
private fun PaymentsContent(
    screen: PaymentsUi,
    data: PaymentsData,
    nowInstant: Instant,
    zone: ZoneId,
    onToggleAutoRenew: (Boolean) -> Unit,
    onMakePrimary: (Int) -> Unit,
    onRetryMethods: () -> Unit,
    onRetryHistory: () -> Unit,
    onRenew: () -> Unit,
    onDismissErrors: () -> Unit,
) {
    val methodsLoaded = data.methods as? MethodsState.Loaded
    val methods = methodsLoaded?.methods
    // A methods state that is not Loaded counts as not cached.
    val methodsFromCache = methodsLoaded?.fromCache ?: false
    val loadedMethods = methods ?: emptyList()
    val primaryId = primaryIdOf(loadedMethods, data.meMethod?.id, data.optimisticPrimaryId)
    // Порядок ленты фиксируется один раз за сессию и дальше не переставляется.
    val storedOrder = screen.order
    // Until an order is stored, the opening order is recomputed on every composition from the
    // current list and primary id.
    val order = storedOrder ?: openingOrder(loadedMethods, primaryId)
    // Свежая загрузка — завершённая и не та, что была видна до открытия шторки.
    val fresh = methodsLoaded != null && !methodsLoaded.refreshing && methodsLoaded.load != screen.staleLoad
    // The order is stored in a SideEffect, so it is written only after a composition commits. The
    // inner null check means only the first commit in a session wins. An empty list never stores
    // an order, so the order keeps being recomputed until methods exist.
    if (methods != null && fresh && storedOrder == null && loadedMethods.isNotEmpty()) {
        SideEffect { if (screen.order == null) screen.order = order }
    }
    val slots = inOrder(loadedMethods, order)
    // When the list is missing or cached, the primary method comes from meMethod. Otherwise it is
    // the loaded entry whose id matches primaryId, or null if none matches.
    val primary = when {
        methods == null || methodsFromCache ->
            data.meMethod?.methodOf()
        primaryId == null -> null
        else -> loadedMethods.firstOrNull { it.id == primaryId }
    }
    // The loaded list decides hasMethod only when it is present and not cached. Example: a cached
    // list of two methods with a null meMethod gives hasMethod false.
    val loadedForLane = methods != null && !methodsFromCache
    val hasMethod = when {
        loadedForLane -> loadedMethods.isNotEmpty()
        else -> data.meMethod != null
    }
    // Без способа оплаты автопродление считается выключенным.
    val effectiveAutoRenew = data.autoRenew && hasMethod
    val schedule = chargeTimelineOf(
        data.expiresAt,
        data.autoRenew,
        hasMethod,
        data.renewalPlan,
        nowInstant,
        zone,
    )

    // The effect is keyed on the error value, so each new non-null unlink error clears the
    // remembered successful unlink and hides its notice.
    LaunchedEffect(data.unlinkError) {
        if (data.unlinkError != null) screen.lastUnlink = null
    }
    // Уведомление о последней отвязке показывается, только когда список способов пуст.
    val lastUnlinkOk = screen.lastUnlink
    // The list may be cached here. It only needs to be loaded and empty, with a remembered unlink.
    // That same condition makes the non-null assertion below hold.
    val showOk = methods != null && loadedMethods.isEmpty() && lastUnlinkOk != null
    val unlinked = if (showOk) {
        lastUnlinkedNotice(lastUnlinkOk!!, data.expiresAt, nowInstant, zone)
    } else null
    // Последнее уведомление держится, пока идёт анимация скрытия.
    val noticeRender = remember { NoticeHolder() }
    if (unlinked != null) noticeRender.value = unlinked
    val noticeOpen = unlinked != null
    AnimatedVisibility(
        visible = noticeOpen,
        enter = expandVertically(sectionSize()) + fadeIn(tween(210)),
        exit = shrinkVertically(sectionSize()) + fadeOut(tween(90)),
        label = "payments_unlinked_notice",
    ) {
        noticeRender.value?.let { UnlinkedNoticeView(it, onRenew) }
    }

    val renewLine = autoRenewLine(
        effectiveAutoRenew,
        hasMethod,
        data.renewalPrice,
        data.renewalPlan,
    )

    // Errors are dismissed before acting. With a method, the raw flag is inverted. Without one,
    // the add-info view is requested instead, and it appears only when the lane has no slots.
    val onAutoRenewClick: () -> Unit = {
        onDismissErrors()
        if (hasMethod) onToggleAutoRenew(!data.autoRenew) else screen.addOpen = true
    }

    // The two trailing lambdas do the following: the first bumps litKey, and the second toggles
    // addOpen.
    PaymentsPocket(
        screen,
        primary,
        effectiveAutoRenew,
        hasMethod,
        schedule,
        renewLine,
        onAutoRenewClick,
        { screen.litKey = screen.litKey + 1 },
        { screen.addOpen = !screen.addOpen },
    )

    // The order of these branches sets the priority. Loading and Failed win over any lane, and
    // addOpen matters only when there are no slots. Example: a Loaded empty list with addOpen true
    // gives ADD.
    val methodsView = when {
        data.methods is MethodsState.Loading -> MethodsView.LOADING
        data.methods is MethodsState.Failed -> MethodsView.FAILED
        slots.isNotEmpty() -> MethodsView.LANE
        screen.addOpen -> MethodsView.ADD
        else -> MethodsView.NONE
    }
    // The caption appears for the loading, failed and lane views, and hides for the add-info and
    // empty views.
    AnimatedVisibility(
        visible = methodsView == MethodsView.LOADING ||
            methodsView == MethodsView.FAILED ||
            methodsView == MethodsView.LANE,
        enter = fadeIn(tween(210)) + expandVertically(sectionSize()),
        exit = fadeOut(tween(90)) + shrinkVertically(sectionSize()),
        label = "payments_methods_caption",
    ) {
        Column(Modifier.fillMaxWidth()) {
            // The refresh mark shows during the initial load and during a refresh of an already
            // loaded list. The count appears only with the lane.
            SectionCaption(
                title = "СПОСОБЫ ОПЛАТЫ",
                trailing = if (methodsView == MethodsView.LANE) methodsCountText(slots.size) else null,
                refreshTag = if (methodsView == MethodsView.LOADING ||
                    methodsLoaded?.refreshing == true) "payments_refresh_methods" else null,
            )
        }
    }
    // Bundling the inputs into one target lets the outgoing content keep drawing its own captured
    // data during the swap.
    val methodsShown = MethodsShown(
        methodsView, slots, loadedMethods, primaryId, data,
    )
    // Because contentKey is the view, data changes within the same view update in place. Only a
    // change of view runs the swap transition.
    AnimatedContent(
        targetState = methodsShown,
        transitionSpec = { sectionSwap() },
        label = "payments_methods",
        contentKey = { it.view },
    ) { current ->
        Column(Modifier.fillMaxWidth()) {
            when (current.view) {
                MethodsView.LOADING -> LanePlaceholder()
                MethodsView.FAILED ->
                    FailedNote(
                        "Не удалось загрузить способы оплаты",
                        (current.data.methods as? MethodsState.Failed)?.message.orEmpty(),
                        onRetryMethods,
                    )
                MethodsView.LANE ->
                    PaymentsMethods(
                        screen,
                        current.lane,
                        current.server,
                        current.primaryId,
                        current.data,
                        onMakePrimary,
                        onRenew,
                        onDismissErrors,
                    )
                MethodsView.ADD ->
                    AddMethodInfo(addMethodText(current.server), onRenew)
                MethodsView.NONE -> Unit
            }
        }
    }

    // History is rendered after the methods section whatever state the methods are in.
    PaymentsHistory(screen, data.history, zone, onRetryHistory)
}

@Composable
private fun PaymentsHeader(screen: PaymentsUi, onClose: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .defaultMinSize(minHeight = 48.dp)
            .onGloballyPositioned {
                // The header's bottom edge, in root coordinates and pixels, is written to the
                // shared PaymentsUi after every layout pass, so other composables can read it.
                screen.headerBottom = it.positionInRoot().y + it.size.height
            },
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Top,
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                "Оплата", color = Color.White, maxLines = 1,
                style = sheetText(20, 26, FontWeight.Bold, letterSpacing = (-0.5).sp),
            )
            Text(
                "Автопродление, способы и платежи",
                Modifier.padding(top = 2.dp), color = PayZinc400,
                style = sheetText(12, 16, FontWeight.Medium),
            )
        }
        // Because the 32dp circle is aligned TopEnd inside the offset 48dp box, its right edge
        // sits 8dp beyond the row's end.
        Box(
            Modifier
                .offset(x = 8.dp) // зона касания 48dp, сдвинутая на 8dp вправо
                .size(48.dp)
                .clickable(role = Role.Button, onClick = onClose)
                .semantics { contentDescription = "Закрыть" },
            contentAlignment = Alignment.TopEnd,
        ) {
            // Видимый круг кнопки закрытия меньше зоны касания.
            Box(
                Modifier.size(32.dp)
                    .background(Color.White.copy(alpha = 0.05f), RoundedCornerShape(50))
                    .border(1.dp, Color.White.copy(alpha = 0.1f), RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) {
                // The icon has no description of its own because the enclosing box already carries
                // the close label.
                Icon(Icons.Rounded.Close, null, tint = PayZinc300, modifier = Modifier.size(16.dp))
            }
        }
    }
}

/** Заголовок секции; [trailing] — необязательный текст справа, [refreshTag] — тег индикатора обновления. */
@Composable
fun SectionCaption(title: String, trailing: String?, refreshTag: String? = null, modifier: Modifier = Modifier) {
    // The spacer is emitted ahead of the row and ignores the modifier. The caller therefore
    // receives two children and needs a column around them.
    Spacer(Modifier.height(22.dp))
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            title, Modifier.weight(1f), color = PayZinc400,
            softWrap = false, maxLines = 1,
            style = sheetText(9, 12, FontWeight.Bold, letterSpacing = 1.sp),
        )
        if (refreshTag != null) {
            // The 8dp gap is added only when trailing text follows the mark.
            RefreshMark(refreshTag, Modifier.padding(end = if (trailing != null) 8.dp else 0.dp))
        }
        if (trailing != null) {
            Text(
                trailing,
                color = PayZinc400,
                softWrap = false, maxLines = 1,
                style = sheetText(10, 12, FontWeight.SemiBold),
            )
        }
    }
}

@Composable
private fun RefreshMark(tag: String, modifier: Modifier = Modifier) {
    val transition = rememberInfiniteTransition(label = "payments_refresh")
    // The opacity moves from 0.25 to 1 and back, taking REFRESH_BREATH_MS in each direction.
    val opacity by transition.animateFloat(
        initialValue = 0.25f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(REFRESH_BREATH_MS, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "payments_refresh_glow",
    )
    // The animated value is read inside the graphicsLayer lambda, so the pulse updates in the draw
    // phase without recomposing the box.
    Box(
        modifier = modifier
            .size(6.dp)
            .graphicsLayer { alpha = opacity }
            .background(PayBrand, RoundedCornerShape(50))
            .semantics { contentDescription = "Обновляется" }
            .testTag(tag),
    )
}

/** Плейсхолдер ленты на время загрузки способов; занимает высоту ленты вместе с подсказкой. */
@Composable
private fun LanePlaceholder() {
    Row(
        Modifier
            .fillMaxWidth()
            .height(LANE_ROW)
            .padding(top = 15.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // The placeholder always shows two cards, whatever number of methods eventually loads.
        repeat(2) {
            Box(
                Modifier
                    .size(LaneCardWidth, LaneCardHeight)
                    .clip(LaneCardShape)
                    .background(Color.White.copy(alpha = 0.03f))
                    .border(1.dp, Color.White.copy(alpha = 0.06f), LaneCardShape),
            )
        }
    }
    Spacer(Modifier.height(LANE_HINT_ROW)) // место под подсказку ленты
}

@Composable
private fun UnlinkedNoticeView(notice: UnlinkedNotice, onRenew: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .padding(top = 12.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(PayAmber.copy(alpha = 0.07f))
            .border(1.dp, PayAmber.copy(alpha = 0.32f), shape)
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 14.dp)
            .semantics { liveRegion = LiveRegionMode.Polite }
            .testTag("payments_notice"),
    ) {
        Text(notice.title, color = Color.White, style = sheetText(13, 18, FontWeight.Bold))
        // The body line is optional. Without it, the button follows the title directly.
        notice.text?.let {
            Text(
                it, color = Color(0xFFE4E4E7),
                style = sheetText(12, 17, FontWeight.Normal),
                modifier = Modifier.padding(top = 4.dp),
            )
        }
        PayActionButton(
            text = "Продлить подписку",
            containerColor = PayAmber.copy(alpha = 0.10f),
            borderColor = PayAmber.copy(alpha = 0.45f),
            contentColor = Color(0xFFFFD27A),
            onClick = onRenew,
            modifier = Modifier.padding(top = 10.dp),
        )
    }
}

@Composable
fun AddMethodInfo(text: String, onRenew: () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Column(
        modifier = Modifier
            .padding(top = 4.dp)
            .fillMaxWidth()
            .clip(shape)
            .background(Color.White.copy(alpha = 0.025f))
            .border(1.dp, Color.White.copy(alpha = 0.07f), shape)
            .padding(start = 14.dp, top = 12.dp, end = 14.dp, bottom = 14.dp)
            .testTag("payments_add_info"),
    ) {
        Text("Как добавить способ", color = Color.White, style = sheetText(13, 18, FontWeight.Bold))
        Text(
            text, color = PayZinc300,
            style = sheetText(12, 17, FontWeight.Normal),
            modifier = Modifier.padding(top = 4.dp),
        )
        PayActionButton(
            text = "Продлить подписку",
            containerColor = PayBrand.copy(alpha = 0.1f),
            borderColor = PayBrand.copy(alpha = 0.45f),
            contentColor = PayBrand,
            onClick = onRenew,
            modifier = Modifier.padding(top = 12.dp),
        )
    }
}
