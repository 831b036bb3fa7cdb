/*
 * Gives a Boolean transition one float spec for turning on and off alike.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

/**
 * Both directions run 1200 ms, decelerating toward the end.
 */
internal val AmbientIntensitySpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Float> = {
    tween(1200, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f))
}
