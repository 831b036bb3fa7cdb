/*
 * Draws a full-screen viewer over the chat for whichever message is held in the shared
 * selectedMedia state. Closing the viewer writes null back to that state, which removes the
 * overlay.
 */
package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import coil.ImageLoader
import ru.valvotra.vpn.data.model.SupportMessage

/**
 * Показывает выбранное медиа на весь экран.
 */
internal class SelectedMediaOverlay(
    private val selectedMedia: MutableState<SupportMessage?>,
    private val imageLoader: ImageLoader,
) {
    /**
     * Рисует полноэкранный просмотр выбранного медиа поверх чата, если оно задано.
     */
    @Composable
    operator fun invoke(
        scope: AnimatedVisibilityScope
    ) {
        // Reading the state value here subscribes this composable to it, so selecting or clearing
        // media triggers recomposition.
        val currentMedia = selectedMedia.value
        // A null selection draws nothing. The remembered onClose lambda is kept as one instance
        // across recompositions.
        currentMedia?.let { media ->
            FullScreenMediaViewer(
                media = media,
                onClose = remember { { selectedMedia.value = null } },
                imageLoader = imageLoader
            )
        }
    }
}
