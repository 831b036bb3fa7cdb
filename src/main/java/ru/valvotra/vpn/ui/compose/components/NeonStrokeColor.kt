/*
 * Gives a Boolean transition one Color spec, identical to NeonGlowColorSpec in duration and
 * easing.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/**
 * targetState is unused, so switching off also takes 1100 ms.
 */
internal val NeonStrokeColorSpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Color> = {
    tween(1100, easing = CubicBezierEasing(0.2f, 0f, 0f, 1f))
}
