package ru.valvotra.vpn.ui.compose.subscription

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathFillType
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.paneTitle
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

// MARK: - Host (root overlay + owning state)

private const val SCRIM_ALPHA = 0.42f

/** The host state of the enclosing [SeatsUnlinkHost]; null when no host is installed. */
val LocalSeatsUnlinkHost = staticCompositionLocalOf<SeatsUnlinkHostState?> { null }

/**
 * Wraps the screen content and draws the unlink overlay over it. The prompt
 * state lives here and is provided to the content via [LocalSeatsUnlinkHost].
 */
@Composable
fun SeatsUnlinkHost(
    modifier: Modifier = Modifier,
    content: @Composable BoxScope.() -> Unit,
) {
    // One state object per host, kept across recompositions so an open prompt survives them.
    val state = remember { SeatsUnlinkHostState() }
    CompositionLocalProvider(LocalSeatsUnlinkHost provides state) {
        Box(modifier) {
            content()
            // Placed after the content, the layer sits above it in the Box.
            SeatsUnlinkLayer(state)
        }
    }
}

/** A full-screen scrim whose transparent cut-out is the tapped row, with the
 * popup anchored under it and the caret nub on its upper edge pointing at that row. */
@Composable
private fun SeatsUnlinkLayer(state: SeatsUnlinkHostState) {
    // With no active prompt the layer composes nothing, so neither the back handler nor the scrim
    // exist and back presses and taps reach the screen as usual.
    val spec = state.spec ?: return
    // Captured as a holder so the tap handlers don't restart on every recomposition.
    val currentSpec = rememberUpdatedState(spec)
    // System back cancels the prompt.
    BackHandler { currentSpec.value.onCancel() }

    // A new prompt key restarts the appear animation.
    val key = spec.key

    // Appear progress: 0 → 1 when a prompt opens (scrim fade included).
    val appear = remember(key) { Animatable(0f) }
    // The Animatable is remembered per key, so a new prompt starts again from 0 rather than from
    // the finished value of the previous one.
    LaunchedEffect(key) {
        appear.animateTo(1f, tween(durationMillis = 220, easing = PopEasing))
    }

    // Top limit for the popup: below the status bar plus the window margin.
    val density = LocalDensity.current
    val insetTop = WindowInsets.statusBars.getTop(density)
    // Both terms are in pixels, e.g. a 96 px status bar plus a margin rounding to 48 px gives 144
    // px.
    val popupY = insetTop + with(density) { WinMargin.roundToPx() }

    // The row rect is in root coordinates; shift it into this layer's frame.
    val row = spec.row.translate(-state.layerAt.x, -state.layerAt.y)

    // Records this layer's offset in the root so the row rect, given in root coordinates, can be
    // shifted into the layer's own frame.
    Box(
        Modifier
            .fillMaxSize()
            .onGloballyPositioned { state.layerAt = it.positionInRoot() },
    ) {
        // The scrim: any tap or long press on it cancels the prompt.
        Canvas(
            Modifier
                .fillMaxSize()
                .graphicsLayer { alpha = appear.value.coerceIn(0f, 1f) }
                .pointerInput(key) {
                    // Keyed on the prompt key, the gesture detector restarts for each prompt, and
                    // it reads the holder so it always calls the latest onCancel.
                    detectTapGestures(
                        onTap = { currentSpec.value.onCancel() },
                        onLongPress = { currentSpec.value.onCancel() },
                    )
                }
                .testTag("seats_unlink_scrim"),
        ) {
            // The fill alpha stays fixed; the fade-in comes from the graphicsLayer alpha above, so
            // the visible dimming ramps from 0 up to 0.42 as the appear progress runs.
            val fillNow = SCRIM_ALPHA
            // Dim everything except the row, expanded by 4dp, via an even-odd cut-out.
            val expand = 4.dp.toPx()
            // Under even-odd filling, the area covered by both the full rect and the rounded rect
            // counts twice and stays unfilled, which leaves the row undimmed.
            val cutout = Path().apply {
                fillType = PathFillType.EvenOdd
                addRect(Rect(0f, 0f, size.width, size.height))
                // Example: a row spanning 100..300 px across at density 2 gets a hole spanning
                // 92..308 px, with 24 px corners.
                addRoundRect(
                    RoundRect(
                        left = row.left - expand,
                        top = row.top - expand,
                        right = row.right + expand,
                        bottom = row.bottom + expand,
                        cornerRadius = CornerRadius(12.dp.toPx()),
                    ),
                )
            }
            drawPath(cutout, Color.Black.copy(alpha = fillNow))
        }

        // The prompt card with its nub, placed under the row.
        PopupPlacement(
            card = row,
            confirming = true,
            topMin = popupY,
            appear = { appear.value },
            flipBelow = true,
        ) {
            Box(
                Modifier
                    .clip(RoundedCornerShape(16.dp))
                    .background(ConfirmFill)
                    .border(1.dp, ConfirmEdge, RoundedCornerShape(16.dp))
                    // Swallow stray taps on the card so they don't reach the scrim.
                    .pointerInput(Unit) { detectTapGestures { } }
                    .semantics { paneTitle = spec.title }
                    .testTag("seats_unlink_popup"),
            ) {
                SeatsUnlinkBody(spec)
            }
            // The caret nub pointing up at the row.
            Canvas(Modifier.size(NubWidth, NubHeight)) { nub(true) }
        }
    }
}

// MARK: - Body

/** The popup's contents: title, the row's name then subtitle, then the optional
 * note, then the two buttons. Shared by the popup card and the inline card. */
@Composable
fun SeatsUnlinkBody(spec: SeatUnlinkPrompt) {
    Column(Modifier.fillMaxWidth().padding(12.dp)) {
        Text(
            text = spec.title,
            color = androidx.compose.ui.graphics.Color.White,
            style = sheetText(size = 13, lineHeight = 17, weight = FontWeight.SemiBold),
        )
        // The row echo: no fill/stroke of its own — the card's surface is its surface.
        Text(
            text = spec.rowTitle,
            modifier = Modifier.padding(top = 8.dp),
            color = androidx.compose.ui.graphics.Color.White,
            style = sheetText(size = 13, lineHeight = 17, weight = FontWeight.SemiBold),
            // A device is a free-typed name — cap it at two lines so a long
            // name can't stretch the card.
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
        Text(
            text = spec.rowSubtitle,
            modifier = Modifier.padding(top = 2.dp),
            color = PayZinc300,
            style = sheetText(size = 12, lineHeight = 17, weight = FontWeight.Normal),
        )
        // A null note draws nothing, including its top gap.
        spec.note?.let { note ->
            Text(
                text = note,
                modifier = Modifier.padding(top = 6.dp),
                color = PayZinc300,
                style = sheetText(size = 12, lineHeight = 17, weight = FontWeight.Normal),
            )
        }
        // Cancel here is the same callback used by the scrim and system back.
        UnlinkButtons(spec.busy, spec.onCancel, spec.onConfirm, confirmLabel = spec.confirmLabel)
    }
}

/**
 * Standalone variant of the unlink prompt: a rounded card framing
 * [SeatsUnlinkBody], without the scrim and anchored popup of [SeatsUnlinkHost].
 */
@Composable
fun SeatsUnlinkInline(spec: SeatUnlinkPrompt) {
    // This variant has no scrim, back handler or nub, so only its own buttons can dismiss it.
    Box(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(ConfirmFill)
            .border(1.dp, ConfirmEdge, RoundedCornerShape(16.dp)),
    ) { SeatsUnlinkBody(spec) }
}
