package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/**
 * Transition spec for the modal's alpha in PrivacyPolicyModal.
 * Fixed 300 ms tween in both directions; the segment's states are never read.
 */
internal val ModalAlphaSpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Float> = {
    tween(durationMillis = 300)
}
