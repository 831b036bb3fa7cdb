/*
 * Gives a Boolean transition one Color spec for both directions.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * 1100 ms matches the ignition keyframes but not the 600 ms extinction.
 */
internal val NeonGlowColorSpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Color> = {
    tween(1100, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f))
}
