package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

internal object ModalAlphaSpec {
    /**
     * Fixed 300 ms tween in both directions; the segment's states are never read.
     */
    @Composable
    operator fun Transition.Segment<Boolean>.invoke(): FiniteAnimationSpec<Float> =
        tween(durationMillis = 300)
}
