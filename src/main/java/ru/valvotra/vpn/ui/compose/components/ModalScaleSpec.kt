package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable

internal object ModalScaleSpec {
    /**
     * A spring has no fixed duration, unlike the 300 ms alpha tweens; matches ModalOffsetYSpec.
     */
    @Composable
    operator fun Transition.Segment<Boolean>.invoke(): FiniteAnimationSpec<Float> =
        spring(dampingRatio = 0.8f, stiffness = 400f)
}
