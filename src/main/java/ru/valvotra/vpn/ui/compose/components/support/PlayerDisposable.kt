package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.media3.exoplayer.ExoPlayer

/**
 * Освобождает ExoPlayer и observer жизненного цикла при уходе viewer из композиции.
 *
 * @property lifecycleOwner Владелец жизненного цикла, из которого снимается observer.
 * @property observer LifecycleObserver активного воспроизведения.
 * @property exoPlayer Освобождаемый экземпляр ExoPlayer.
 * @property listener Слушатель состояния воспроизведения.
 */
class PlayerDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
    private val exoPlayer: ExoPlayer,
    private val listener: VideoPlayerListener,
) : DisposableEffectResult {
    /**
     * Снимает lifecycle observer и слушатель плеера, затем освобождает плеер.
     */
    override fun dispose() {
        // The observer is removed first so lifecycle events cannot reach a released player. The
        // listener is removed before release so no buffering flag is written during teardown. The
        // player cannot be used after release.
        lifecycleOwner.lifecycle.removeObserver(observer)
        exoPlayer.removeListener(listener)
        exoPlayer.release()
    }
}
