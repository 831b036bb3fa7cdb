package ru.valvotra.vpn.ui.compose.components

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.changedToUp
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

// Post-purchase success window: scrim, confetti layers behind and in front of the window,
// and an auto-close countdown. All confetti salvos and the slot flash read one shared
// host clock, so holding the window freezes them together.

// Confetti anchors are resolved this many ms before the first salvo lands.
private const val RESOLVE_AHEAD_MS = 400f

private val OutCubicEasing = CubicBezierEasing(0.33f, 1f, 0.68f, 1f)

private val WINDOW_MARGIN = 16.dp

@Composable
fun SuccessPaymentModal(
    /**
     * Controller holding the shown data and its show id; with no data nothing is composed.
     */
    state: SuccessWindowState,
    onDismiss: () -> Unit,
    insets: WindowInsets = WindowInsets.systemBars,
    /**
     * Motion settings override; null uses [rememberSuccessMotion].
     */
    motion: SuccessMotion? = null,
) {
    // A null `data` composes nothing, not even the scrim.
    val data = state.data ?: return
    val showId = state.showId

    val ambientMotion = rememberSuccessMotion()
    val motion = motion ?: ambientMotion
    // Always reaches the latest onDismiss, also from handlers bound once per show.
    // One lambda feeds back, scrim tap, the window's close and the timer.
    val currentOnDismiss by rememberUpdatedState(onDismiss)

    // Enabled for as long as the modal is composed; back always dismisses.
    BackHandler(enabled = true) { currentOnDismiss() }

    // ── The one host clock ─────────────────────────────────────────────────────────
    val newSeats = newSeatsOf(data)
    val kind = when (data) {
        is SuccessModalData.Payment -> SalvoKind.RENEW
        is SuccessModalData.SeatsAdded -> SalvoKind.SEATS
        is SuccessModalData.PromoCode -> SalvoKind.PROMO
    }
    val impactMs = Kassa.impactMs(newSeats)
    val seatLand = remember(showId, newSeats) { Kassa.seatLandMs(newSeats) }
    val reduceMotion = motion.reduceMotion

    // Under reduce-motion the clock starts at its end, so no animation runs.
    val clock = remember(showId) { Animatable(if (reduceMotion) Kassa.END_MS else 0f) }
    val appear = remember(showId) { Animatable(0f) }

    LaunchedEffect(showId) {
        // Launched so the fade-in runs alongside the clock instead of delaying it.
        launch { appear.animateTo(1f, tween(Kassa.APPEAR_MS, easing = OutCubicEasing)) }
        // Under reduce-motion the clock already sits at 4300, so no tween runs. The clock is
        // remembered per show, so a new show starts from zero again.
        if (clock.value < Kassa.END_MS) {
            clock.animateTo(
                Kassa.END_MS,
                tween(
                    durationMillis = 4300,
                    easing = LinearEasing,
                ),
            )
        }
    }

    // After 4 s a still pending expiry is shown as unknown.
    var expiryTimedOut by remember(showId) { mutableStateOf(false) }
    // Keyed on the show, so each new show gets its own 4 s wait.
    LaunchedEffect(showId) {
        delay(4000L)
        expiryTimedOut = true
    }
    val expires = data.expires.let { raw ->
        if (raw == Expires.Pending && expiryTimedOut) Expires.Unknown else raw
    }

    // ── Auto-close countdown (off while touch exploration is on) ───────────────────
    var held by remember(showId) { mutableStateOf(false) }
    var leftMs by remember(showId) { mutableFloatStateOf(Kassa.AUTO_CLOSE_MS) }
    val autoClose = !motion.touchExploration

    // Restarts on hold changes; a held window does not count down.
    LaunchedEffect(showId, held, autoClose) {
        // With touch exploration on, the window stays until dismissed by the user.
        if (!autoClose || held) return@LaunchedEffect
        // wait until the last salvo has landed
        while (clock.value < impactMs) withFrameMillis { }
        // The frame time is read again on every restart, so time spent held is never subtracted.
        // leftMs survives restarts, so a released window resumes from what was left instead of the
        // full 6000 ms.
        var last = withFrameMillis { it }
        while (leftMs > 0f) {
            val now = withFrameMillis { it }
            leftMs -= Kassa.countdownStep(now - last)
            last = now
        }
        // Reached only if the loop ran out; a hold or a show change cancels the effect before this
        // call.
        currentOnDismiss()
    }

    // ── Confetti, one plan per show ────────────────────────────────────────────────
    val density = LocalDensity.current.density
    // Null under reduce-motion; both canvases then draw nothing.
    val confetti = remember(showId, kind, newSeats, density, reduceMotion) {
        if (reduceMotion) null else Confetti.build(kind, impactMs, seatLand, density)
    }
    val ink = remember(density) { ConfettiInk(density) }

    // ── Anchors + scene ────────────────────────────────────────────────────────────
    val anchors = remember(showId) { KassaAnchors(Kassa.MAX_NEW_SEATS) }
    // Viewport and window heights, fed by onSizeChanged below; reset with each show.
    val localDensity = LocalDensity.current
    // viewportPx and windowPx are written from onSizeChanged during layout, not through
    // composition.
    val fit = remember(showId, localDensity) {
        PaidFit(
            bigLinePx = with(localDensity) { PaidBigLine.roundToPx() },
            marginsPx = with(localDensity) { (WINDOW_MARGIN * 2).roundToPx() },
        )
    }
    // The clock and countdown are read through lambdas at call time, so the scene is not rebuilt
    // every frame.
    val scene = remember(showId, impactMs, reduceMotion, autoClose, fit) {
        KassaScene(
            clock = { clock.value },
            impactMs = impactMs,
            seatLand = seatLand,
            still = reduceMotion,
            anchors = anchors,
            autoClose = autoClose,
            countdown = { (leftMs / Kassa.AUTO_CLOSE_MS).coerceIn(0f, 1f) },
            paidFit = fit,
        )
    }

    // Root coordinates registered here are what anchor positions are resolved against.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().onPlaced { anchors.root = it }) {
        // E.g. maxWidth 320.dp gives 288.dp, which is compact; 400.dp gives 360.dp, which is
        // capped to 340.dp.
        val panelWidth = minOf(340.dp, maxWidth * 0.9f)
        val compact = panelWidth <= 300.dp

        // Scrim; taps on the backdrop are handled by the column below.
        Box(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = appear.value }
                .background(Color.Black.copy(alpha = 0.85f))
                .testTag("success_scrim"),
        )

        // Confetti layer behind the window. No events.
        Canvas(Modifier.fillMaxSize().testTag("success_confetti_back").graphicsLayer()) {
            val c = confetti ?: return@Canvas
            val t = clock.value
            // resolve targets shortly before the first salvo lands
            if (!c.resolved && t >= c.firstMs - RESOLVE_AHEAD_MS) anchors.resolve(c, density)
            drawConfetti(c, ink, t, front = false, dim = 0.85f)
        }

        // Tapping outside the window dismisses; the panel scrolls when it does not fit.
        Column(
            Modifier
                .fillMaxSize()
                .pointerInput(showId) { detectTapGestures(onTap = { currentOnDismiss() }) }
                .windowInsetsPadding(insets)
                .onSizeChanged { fit.viewportPx = it.height }
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            KassaWindow(
                data = data,
                expires = expires,
                scene = scene,
                compact = compact,
                onDismiss = { currentOnDismiss() },
                modifier = Modifier
                    .padding(vertical = WINDOW_MARGIN)
                    .width(panelWidth)
                    .graphicsLayer { alpha = appear.value }
                    // Hold state is recorded on the Initial pass, before children can consume.
                    .pointerInput(showId) { holdAndKeepTaps { held = it } }
                    .onSizeChanged { fit.windowPx = it.height }
                    .testTag("success_window"),
            )
        }

        // Front layer over the window: slot flash first, then confetti.
        Canvas(Modifier.fillMaxSize().testTag("success_confetti_front").graphicsLayer()) {
            val c = confetti ?: return@Canvas
            val t = clock.value
            // The flash is drawn first so front confetti lands over it.
            drawSlotFlash(c, ink, t)
            drawConfetti(c, ink, t, front = true, dim = 1f)
        }
    }
}

/**
 * Watches hold on Initial pass (ancestors first) and consumes release on Main pass (descendants
 * first), keeping hold-freeze and child-first tap delivery in one gesture owner.
 */
private suspend fun PointerInputScope.holdAndKeepTaps(onHeld: (Boolean) -> Unit) {
    awaitPointerEventScope {
        // Each event is seen twice: on the Initial pass, before children, hold is recorded; then
        // on the Main pass of the same event, after children, releases are consumed.
        var event = awaitPointerEvent(PointerEventPass.Initial)
        while (true) {
            // A release event has no pressed change, so held turns false and the countdown effect
            // restarts. Writing an unchanged value does not restart it.
            onHeld(event.changes.any { it.pressed })
            val main = awaitPointerEvent(PointerEventPass.Main)
            // Consume releases so the scrim's tap detector does not also fire.
            for (change in main.changes) {
                // Main pass runs after descendants, so the window's own buttons still get their
                // taps before the release is consumed.
                if (change.changedToUp()) change.consume()
            }
            event = awaitPointerEvent(PointerEventPass.Initial)
        }
    }
}
