package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable

/**
 * Transition spec for the modal's scale in PrivacyPolicyModal.
 * A spring has no fixed duration, unlike the 300 ms alpha tweens; matches ModalOffsetYSpec.
 */
internal val ModalScaleSpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Float> = {
    spring(dampingRatio = 0.8f, stiffness = 400f)
}
