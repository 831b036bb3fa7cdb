package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

internal object OverlayAlphaSpec {
    /**
     * Same 300 ms as ModalAlphaSpec, so overlay and modal fades take equal time.
     */
    @Composable
    operator fun Transition.Segment<Boolean>.invoke(): FiniteAnimationSpec<Float> =
        tween(durationMillis = 300)
}
