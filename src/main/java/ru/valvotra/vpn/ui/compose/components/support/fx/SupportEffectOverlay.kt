/*
 * Draws a full-screen support effect frame by frame on a Canvas and reports its id once the effect
 * ends. The camera point comes from the screen cutout and the calm flag from system animation
 * settings unless the caller passes them. An FxScene sized in dp from the measured pixels and an
 * FxPlayer that advances time and emits haptic events feed drawFxFrame. A tick counter bumped on
 * every frame and read inside the Canvas forces redraws. A per-id done flag stops the clock, hides
 * the canvas and is mirrored into SupportFx.active.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import android.os.Build
import android.provider.Settings
import android.view.ViewTreeObserver
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.IntSize
import ru.valvotra.vpn.ui.compose.eimi.FrameClock

/** Множитель времени эффекта по умолчанию. */
const val FX_TIME_SCALE = 1.3

/** Тип хаптика для события эффекта: сильные удары — LongPress, остальное — TextHandleMove. */
fun hapticOf(kind: String): HapticFeedbackType = when (kind) {
    "beat", "click", "flick", "heavy", "splat" -> HapticFeedbackType.LongPress
    else -> HapticFeedbackType.TextHandleMove
}

/** Тег теста оверлея эффекта. */
const val SUPPORT_FX_TAG = "support_fx_overlay"

/**
 * Полноэкранный оверлей эффекта поддержки: рисует кадры [play] поверх
 * контента, по тапу закрывает эффект, по окончании вызывает [onFinished]
 * с id эффекта. Без [cam] камера берётся из выреза экрана, без [calm] —
 * из системной настройки анимаций. Если задан [scrubT], кадр рисуется
 * в этот момент времени, а часы кадров не запускаются.
 */
@Composable
fun SupportEffectOverlay(
    play: SupportEffectPlay?,
    onFinished: (Long) -> Unit,
    modifier: Modifier = Modifier,
    cam: CamSrc? = null,
    calm: Boolean? = null,
    timeScale: Double = FX_TIME_SCALE,
    label: String? = null,
    scrubT: State<Double>? = null,
) {
    // Pixel-to-dp factor for the scene size and for the cutout camera point.
    val density = LocalDensity.current.density
    val haptics = LocalHapticFeedback.current
    val calmSetting = calm ?: rememberCalmSettingFx()
    val rootCam = cam ?: rememberCutoutCam()

    // Текущие размеры оверлея в пикселях.
    var size by remember { mutableStateOf(IntSize.Zero) }
    // Wrapped with rememberUpdatedState so the frame-clock lambda reads the latest callback and
    // play without being recreated.
    val finished by rememberUpdatedState(onFinished)
    val playNow by rememberUpdatedState(play)

    var tick by remember { mutableIntStateOf(0) }

    // A null variant disables everything below: no scene, player, tap handler or drawing.
    val variant = remember(play?.kind) { play?.let { FxVariant.of(it.kind) } }

    // Сцена в dp пересобирается при смене эффекта, размера или камеры.
    val scene = remember(play?.id, size, rootCam) {
        // On the first composition size is IntSize.Zero, so no scene exists until onSizeChanged
        // reports a real size. For example, 1080×2400 px at density 2.75 gives a scene of about
        // 392.7×872.7 dp.
        if (play == null || variant == null || size.width <= 0 || size.height <= 0) null
        else {
            FxScene(
                size.width / density.toDouble(),
                size.height / density.toDouble(),
                rootCam,
            )
        }
    }

    // Recreated when the id, variant or calm flag changes. timeScale is not a key, so changing it
    // alone keeps the current player.
    val player = remember(play?.id, variant, calmSetting) {
        if (play == null || variant == null) null else FxPlayer(variant, timeScale, calmSetting)
    }

    // Keyed on the id, so a new effect starts with done reset to false.
    var done by remember(play?.id) { mutableStateOf(false) }

    // Runs after every successful composition, so the global flag tracks whether an effect is
    // currently showing.
    SideEffect { SupportFx.active = play != null && variant != null && !done }

    // Clears the global flag when the overlay leaves composition, even if the effect never
    // finished.
    DisposableEffect(Unit) { onDispose { SupportFx.active = false } }

    // While scrubT is set the clock stays idle and frames come only from the scrub time.
    FrameClock(
        { scrubT == null && playNow != null && player != null && scene != null && !done && tick >= 0 },
    ) { dtSec ->
        val p = player ?: return@FrameClock
        if (p.done) return@FrameClock
        // Each event kind the player emits during this step is turned into haptic feedback through
        // hapticOf.
        p.advance(dtSec) { haptics.performHapticFeedback(hapticOf(it)) }
        tick++
        if (p.done) {
            // Setting done first stops the clock and hides the canvas. onFinished is then called
            // once for this id.
            done = true
            playNow?.let { finished(it.id) }
        }
    }

    Box(
        modifier = modifier
            .onSizeChanged { size = it }
            .then(
                if (play != null && variant != null) {
                    Modifier
                        .testTag(SUPPORT_FX_TAG)
                        .pointerInput(play.id) {
                            // pointerInput is keyed on play.id, so the tap detector restarts for
                            // each new effect.
                            detectTapGestures { player?.dismiss() }
                        }
                } else {
                    Modifier
                },
            ),
        contentAlignment = Alignment.TopStart,
    ) {
        val p = player
        val sc = scene
        if (play != null && variant != null && sc != null && p != null && !done) {
            Canvas(Modifier.fillMaxSize()) {
                tick // чтение tick перерисовывает холст на каждом кадре
                // A scrub time draws the frame at that moment with full alpha 1.0, ignoring the
                // player's own time and fade.
                val fixedT = scrubT?.value
                if (fixedT != null) {
                    drawFxFrame(sc, variant, fixedT, 1.0, calmSetting, density)
                } else {
                    drawFxFrame(sc, variant, p.t, p.alpha(), calmSetting, density)
                }
            }
        }
    }
}

/** true, если в системе отключены анимации (animator_duration_scale = 0). */
@Composable
fun rememberCalmSettingFx(): Boolean {
    val context = LocalContext.current
    return remember(context) {
        // A missing setting falls back to 1f, which means not calm. Any exception also yields
        // false.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) == 0f
        }.getOrDefault(false)
    }
}

/**
 * Камера по вырезу экрана: центр верхнего выреза в dp, обновляется
 * при каждом layout вьюхи. null, если выреза нет или Android ниже 10.
 */
@Composable
private fun rememberCutoutCam(): CamSrc? {
    val view = LocalView.current
    val density = LocalDensity.current.density
    val holder = remember { mutableStateOf<CamSrc?>(null) }
    DisposableEffect(view) {
        fun read(): CamSrc? {
            // boundingRectTop доступен с API 29.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return null
            val rect = view.rootWindowInsets?.displayCutout
                ?.boundingRectTop ?: return null
            if (rect.isEmpty) return null
            // Converts the cutout's centre from pixels to dp so it matches the scene's coordinate
            // space.
            return CamSrc(
                (rect.exactCenterX() / density).toDouble(),
                (rect.exactCenterY() / density).toDouble(),
                5.2,
                true,
            )
        }

        fun refresh() {
            holder.value = read()
        }

        // Read once immediately, because the layout listener only fires on later layout passes.
        // Composition still returns null first and recomposes when holder changes.
        refresh()
        // Вырез перечитывается после каждого прохода layout.
        val listener = ViewTreeObserver.OnGlobalLayoutListener { refresh() }
        view.viewTreeObserver.addOnGlobalLayoutListener(listener)
        onDispose {
            // Unregisters the listener when the view changes or the composable leaves, so no
            // callback keeps writing into the holder.
            view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
        }
    }
    return holder.value
}
