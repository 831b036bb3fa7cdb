/*
 * Gives a Boolean transition one Color spec, with the same timing and easing as
 * AmbientIntensitySpec.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * targetState is unused, so both directions take 1200 ms.
 */
internal val AmbientLightColorSpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Color> = {
    tween(1200, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f))
}
