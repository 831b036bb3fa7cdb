package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.runtime.MutableState
import androidx.media3.common.Player

/**
 * Отслеживает буферизацию ExoPlayer во время воспроизведения видео.
 *
 * @property isBuffering Состояние, в которое записывается флаг буферизации.
 */
class VideoPlayerListener internal constructor(
    private val isBuffering: MutableState<Boolean>,
) : Player.Listener {
    /**
     * Выставляет флаг буферизации, только пока плеер в [Player.STATE_BUFFERING].
     */
    override fun onPlaybackStateChanged(playbackState: Int) {
        // Any other state, such as ready, ended or idle, clears the flag, so it never stays set
        // after buffering stops.
        isBuffering.value = playbackState == Player.STATE_BUFFERING
    }
}
