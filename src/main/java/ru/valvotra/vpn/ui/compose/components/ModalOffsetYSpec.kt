package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.spring
import androidx.compose.runtime.Composable

/**
 * Transition spec for the modal's vertical offset in PrivacyPolicyModal.
 * Same spring as ModalScaleSpec; damping below 1 lets the offset slightly overshoot before
 * settling.
 */
internal val ModalOffsetYSpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Float> = {
    spring(dampingRatio = 0.8f, stiffness = 400f)
}
