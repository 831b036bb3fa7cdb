/*
 * Wraps a click in a press-driven scale: one interaction source feeds both the clickable and the
 * pressed state, and the animated scale is applied in a graphics layer, so the element's layout
 * size never changes.
 */
package ru.valvotra.vpn.ui.compose.util

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * A click without ripple; the element shrinks a little while pressed and springs back.
 */
fun Modifier.bounceClick(onClick: () -> Unit): Modifier = composed {
    // Remembered so the same source survives recomposition; the clickable reports presses into it,
    // and the pressed state reads them back.
    val interaction = remember { MutableInteractionSource() }
    val pressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.95f else 1f, label = "bounceClick")
    graphicsLayer {
        scaleX = scale
        scaleY = scale
    }.clickable(interactionSource = interaction, indication = null, onClick = onClick)
}
