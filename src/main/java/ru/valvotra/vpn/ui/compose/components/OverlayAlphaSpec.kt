package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/**
 * Transition spec for the overlay's alpha in PrivacyPolicyModal.
 * Same 300 ms as ModalAlphaSpec, so overlay and modal fades take equal time.
 */
internal val OverlayAlphaSpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Float> = {
    tween(durationMillis = 300)
}
