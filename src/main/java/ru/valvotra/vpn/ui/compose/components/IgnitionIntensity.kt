package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.keyframes
import androidx.compose.runtime.Composable

/**
 * Нейон-зажигание и затухание — это два принципиально разных движения, поэтому
 * спеки разные по форме, а не по параметрам.
 *
 * Загорание = слабая искра → резкий набор до 85% → досветка до полной яркости.
 *
 * Затухание = чистый монотонный decay, БЕЗ overshoot.
 */
internal val IgnitionIntensitySpec: @Composable Transition.Segment<Boolean>.() -> FiniteAnimationSpec<Float> = {
    if (targetState) {
        // Chosen per segment target, so reversing mid-animation switches to the other shape.
        NeonIgnitionKeyframes()
    } else {
        NeonExtinctionKeyframes()
    }
}

/**
 * Reaches 0.85 by 420 ms, 38% of the run, then spends the remaining 680 ms climbing the last 15%.
 */
private fun NeonIgnitionKeyframes() = keyframes<Float> {
    durationMillis = 1100
    0f at 0 using LinearEasing                                                  // idle
    0.04f at  120 using CubicBezierEasing(0.4f, 0f, 1f, 1f)                     // charging ramp
    0.85f at  420 using CubicBezierEasing(0f, 0f, 0.2f, 1f)                       // mid-flash
    0.95f at  580 using CubicBezierEasing(0.4f, 0f, 0.6f, 1f)                   // settle
    1f    at 1100 using CubicBezierEasing(0.4f, 0f, 0.2f, 1f)                    // full brightness
}

/**
 * Each keyframe is lower than the one before, so brightness never rises while switching off; 85%
 * is gone by 180 ms.
 */
private fun NeonExtinctionKeyframes() = keyframes<Float> {
    durationMillis = 600
    1f    at 0 using LinearEasing                                                  // start from full bright
    0.15f at  180 using CubicBezierEasing(0.4f, 0f, 1f, 1f)                      // decay — dim residual
    0.05f at  380 using CubicBezierEasing(0f, 0f, 0.4f, 1f)                       // settle
    0f    at  600 using LinearEasing                                                  // off
}
