/*
 * Shows a full-screen splash overlay that fades in a title, runs a progress bar and status line,
 * and then fades itself out once the app reports ready or a timeout forces readiness. Two timers
 * back up the isAppReady flag: a coroutine sets forceReady after 5 s, and a main-looper Handler
 * calls onSplashComplete directly after 6 s. Readiness starts an exit sequence that finishes the
 * bar, recolors the status text, fades the overlay to zero and then sets splashDone, which removes
 * the UI. onSplashComplete is reached from three paths: isAppReady turning true, splashDone
 * turning true, and the 6 s Handler.
 */
package ru.valvotra.vpn.ui.compose.components

import android.graphics.BlurMaskFilter
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.Animatable
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shadow
import androidx.compose.ui.graphics.TransformOrigin
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.em
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * isAppReady is watched twice: one effect calls onSplashComplete at once, another starts the exit
 * animation through effectiveReady.
 */
@Composable
fun ValvotraSplashOverlay(
    isAppReady: Boolean,
    onSplashComplete: () -> Unit
) {
    // Theme Colors
    val coreDark = Color(0xFF020503)
    // Final status text color, and the accent used on the title, the bar glow and the text shadow.
    val neonEmerald = Color(0xFF00FFA3)
    // Starting status text color, animated toward neonEmerald in the exit sequence.
    val phantomGray = Color(0xFF5C7E6D)

    // Animation States
    val logoOpacity = remember { Animatable(0f) }
    // Starts slightly enlarged so the title settles to its natural size while it fades in.
    val logoScale = remember { Animatable(1.05f) }
    val progressWidth = remember { Animatable(0f) }
    // Uses the Color overload of Animatable, so animateTo interpolates between colors rather than
    // floats.
    val statusColor = remember { Animatable(phantomGray) }
    // Drives both the fade-out and the render condition below, so at 0 the overlay stops composing
    // its UI.
    val overlayAlpha = remember { Animatable(1f) }

    // Status Text State
    var statusText by remember { mutableStateOf("ЗАПУСК СИСТЕМЫ") }
    // Set in the exit sequence; it turns on the status text glow through textShadowAlpha.
    var isHandshakeComplete by remember { mutableStateOf(false) }

    // Force ready after 5 seconds no matter what (safety net)
    var forceReady by remember { mutableStateOf(false) }
    // Set once the exit animation has finished
    var splashDone by remember { mutableStateOf(false) }
    // Captured on first composition only; the 500 ms minimum visibility is measured from here.
    val splashStartTime = remember { System.currentTimeMillis() }
    // True as soon as either the caller's flag or the 5 s timer is set; forceReady is never reset,
    // so after the timer this stays true even if isAppReady later turns false.
    val effectiveReady = isAppReady || forceReady

    // Timer for forcing ready
    LaunchedEffect(Unit) {
        android.util.Log.d("DIAG_SPLASH", "SplashOverlay: 5s timeout timer started")
        // Keyed on Unit, so the timer runs once per entry into composition and is cancelled if the
        // overlay leaves before it fires.
        delay(5000)
        android.util.Log.d("DIAG_SPLASH", "SplashOverlay: 5s timeout FIRED, setting forceReady=true")
        forceReady = true
    }

    // Safety: ensure onSplashComplete is ALWAYS called even if all conditions fail
    DisposableEffect(Unit) {
        // The Handler runs outside the composition's coroutines, so it fires after 6 s whether or
        // not the exit animation has finished.
        val handler = android.os.Handler(android.os.Looper.getMainLooper())
        val backupRunnable = Runnable {
            android.util.Log.d("DIAG_SPLASH", "6s backup timer FIRED — forcing onSplashComplete")
            forceReady = true
            // Called directly rather than through splashDone, so it does not wait for the
            // fade-out.
            onSplashComplete()
        }
        handler.postDelayed(backupRunnable, 6000)
        // Removing the runnable on dispose keeps it from writing state or calling back after the
        // overlay has left composition.
        onDispose { handler.removeCallbacks(backupRunnable) }
    }

    // When isAppReady becomes true, call onSplashComplete immediately
    LaunchedEffect(isAppReady) {
        // Reruns on every change of isAppReady but acts only on true, without waiting for the exit
        // animation.
        if (isAppReady) {
            android.util.Log.d("DIAG_SPLASH", "isAppReady=true, calling onSplashComplete now")
            onSplashComplete()
        }
    }

    // EFFECT 1: LOAD & FORECAST SEQUENCE
    LaunchedEffect(Unit) {
        delay(50)
        
        // The two launches run the 300 ms fade and shrink in parallel, while the parent continues
        // after 100 ms to the status text and progress.
        launch {
            logoOpacity.animateTo(1f, tween(300, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
        }
        launch {
            logoScale.animateTo(1f, tween(300, easing = CubicBezierEasing(0.16f, 1f, 0.3f, 1f)))
        }

        delay(100)
        statusText = "ЗАЩИТА СОЕДИНЕНИЯ..."
        // Fills to 60% over 2 s; if the exit sequence animates progressWidth first, Animatable
        // cancels this animation and the effect ends here.
        progressWidth.animateTo(0.6f, tween(2000, easing = FastOutSlowInEasing))
    }

    // EFFECT 2: HANDLE BACKEND READY (or force timeout)
    LaunchedEffect(effectiveReady) {
        android.util.Log.d("DIAG_SPLASH", "SplashOverlay: effectiveReady=$effectiveReady (isAppReady=$isAppReady, forceReady=$forceReady)")
        if (effectiveReady) {
            android.util.Log.d("DIAG_SPLASH", "SplashOverlay: starting exit animation")
            // Guarantee minimum 500ms splash visibility
            val elapsed = System.currentTimeMillis() - splashStartTime
            // Example: readiness 200 ms after first composition gives remaining 300, so the exit
            // waits 300 ms; readiness from the 5 s timer gives a negative value and no wait. The
            // wait also keeps the final text after Effect 1's text change, which comes about 150
            // ms in.
            val remaining = 500L - elapsed
            if (remaining > 0) delay(remaining)
            // Complete handshake progress & animate UI
            progressWidth.animateTo(1f, tween(150, easing = FastOutSlowInEasing))
            statusText = "ГОТОВО"
            isHandshakeComplete = true
            
            // Perform color transition
            launch {
                // Launched so the 200 ms color change overlaps the delay and the fade rather than
                // holding them back.
                statusColor.animateTo(neonEmerald, tween(200, easing = LinearEasing))
            }
            delay(100)
            // The exit takes about 450 ms after the minimum-visibility wait: 150 for the bar, a
            // 100 delay, then this 200 fade.
            overlayAlpha.animateTo(0f, tween(200, easing = FastOutSlowInEasing))
            android.util.Log.d("DIAG_SPLASH", "SplashOverlay: exit animation done, calling onSplashComplete")
            // Set only after overlayAlpha reaches 0; it hides the UI and triggers the callback
            // below.
            splashDone = true
        }
    }

    // Notify once the exit animation is done
    LaunchedEffect(splashDone) {
        // The initial false value does nothing; the callback runs only after the fade-out has set
        // splashDone.
        if (splashDone) {
            onSplashComplete()
        }
    }

    // Text glow effect when ready
    val textShadowAlpha by animateFloatAsState(
        targetValue = if (isHandshakeComplete) 0.5f else 0.0f,
        animationSpec = tween(300, easing = LinearEasing),
        label = "TextShadowAlpha"
    )

    // UI RENDER
    if (!splashDone && overlayAlpha.value > 0f) {
        // The background fades through its own color alpha because it comes before the alpha
        // modifier, which fades only what is drawn after it.
        BoxWithConstraints(
            modifier = Modifier
                .fillMaxSize()
                .background(coreDark.copy(alpha = overlayAlpha.value))
                .touchShield()
                .alpha(overlayAlpha.value),
            contentAlignment = Alignment.Center,
            propagateMinConstraints = false
        ) {
        // Reference layout size in dp; every dimension below is multiplied by scale relative to
        // it.
        val baseWidth = 380f
        val baseHeight = 680f
        
        val heightRatio = maxHeight.value / baseHeight
        val widthRatio = maxWidth.value / baseWidth
        
        // Takes the tighter axis so content fits both ways. Example: 411 x 891 dp gives ratios
        // 1.08 and 1.31, so scale 1.08 and a 47.6 sp title; 200 x 300 dp gives 0.44; values
        // outside 0.4 to 2.5 are clamped.
        val scale = minOf(widthRatio, heightRatio).coerceIn(0.4f, 2.5f)

        val title = buildAnnotatedString {
            withStyle(style = SpanStyle(color = Color.White)) {
                append("Valvotra")
            }
            // Only the second span glows; blurRadius is in pixels and grows with scale, e.g. 15 x
            // 1.08 = 16.2.
            withStyle(style = SpanStyle(
                color = neonEmerald,
                shadow = Shadow(
                    color = neonEmerald.copy(alpha = 0.5f),
                    offset = Offset.Zero,
                    blurRadius = maxOf(1f, 15f * scale)
                )
            )) {
                append("VPN")
            }
        }

        // With softWrap off and visible overflow, the title can draw past this padding instead of
        // wrapping.
        Column(
            modifier = Modifier.padding(horizontal = (48 * scale).dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Logo
            Text(
                text = title,
                modifier = Modifier
                    .padding(bottom = (40 * scale).dp)
                    .graphicsLayer {
                        // Reading the Animatables inside the graphicsLayer block updates only the
                        // layer on each frame, without recomposing the Text.
                        this.alpha = logoOpacity.value
                        this.scaleX = logoScale.value
                        this.scaleY = logoScale.value
                    },
                fontSize = (44 * scale).sp,
                fontWeight = FontWeight.Black,
                fontFamily = FontFamily.SansSerif,
                letterSpacing = 0.05.em,
                overflow = androidx.compose.ui.text.style.TextOverflow.Visible,
                softWrap = false,
                maxLines = 1
            )

            // Progress Area (Status + Bar)
                Column(
                    verticalArrangement = Arrangement.spacedBy((20 * scale).dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    // Scanline Progress Bar Container
                    Box(
                        modifier = Modifier
                            .width((200 * scale).dp)
                            .height(maxOf(2.dp, (3 * scale).dp))
                            .background(Color.White.copy(alpha = 0.05f), CircleShape),
                        contentAlignment = Alignment.TopStart
                    ) {
                        // Progress Fill
                        Box(
                            modifier = Modifier
                                .fillMaxSize()
                                .graphicsLayer {
                                    // Scales the full-width fill about its center, so the bar
                                    // grows outward from the middle: at 0.6 it covers the middle
                                    // 60% and leaves 20% empty on each side.
                                    scaleX = progressWidth.value
                                    transformOrigin = TransformOrigin(0.5f, 0.5f)
                                }
                        ) {
                            // Glow Box
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .drawBehind {
                                        // A framework Paint is built on each draw so a
                                        // BlurMaskFilter can be attached.
                                        val canvas = drawContext.canvas
                                        val paint = Paint()
                                        paint.color = neonEmerald.copy(alpha = 0.8f)
                                        // Blur radius is 10 x scale dp in pixels, e.g. 27.5 px at
                                        // scale 1 on a 2.75 density screen.
                                        paint.asFrameworkPaint().maskFilter = BlurMaskFilter((10 * scale).dp.toPx(), BlurMaskFilter.Blur.NORMAL)
                                        // A corner radius of half the height gives pill ends
                                        // matching the white core line drawn on top.
                                        canvas.drawRoundRect(0f, 0f, size.width, size.height, size.height / 2, size.height / 2, paint)
                                    }
                            )
                            // Core line
                            Box(
                                modifier = Modifier
                                    .fillMaxSize()
                                    .background(Color.White, CircleShape)
                            )
                        }
                    }

                    // Status Text
                    Text(
                        text = statusText,
                        color = statusColor.value,
                        fontSize = (11 * scale).sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FontFamily.Monospace,
                        letterSpacing = 0.3.em,
                        softWrap = false,
                        maxLines = 1,
                        style = TextStyle(
                            shadow = Shadow(
                                color = neonEmerald.copy(alpha = textShadowAlpha),
                                offset = Offset.Zero,
                                blurRadius = 10f * scale
                            )
                        )
                    )
                }
            }
        }
    }
}
