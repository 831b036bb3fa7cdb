/*
 * Chooses the alpha animation for text on a Boolean transition. When the segment heads to true,
 * the text gets an 1100 ms keyframed fade-in that first holds at zero. Any other segment gets a
 * plain 350 ms tween. The object is called like a function with the segment.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.keyframes
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable

object TextIgnitionAlphaSpec {

    @Composable
    operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> {
        return if (segment.targetState) {
            // Text stays hidden briefly, then fades in over the rest of the ignition
            val anim = keyframes {
                durationMillis = 1100

                0f at 0
                // Holding 0 until 100 ms keeps the text invisible for the first tenth of the 1100
                // ms run.
                0f at 100

                0.15f at 250 using CubicBezierEasing(0f, 0f, 0.2f, 1f)
                // Alpha climbs 0.15 to 0.80 in 250 ms here, while the last 0.20 takes 600 ms.
                0.80f at 500 using CubicBezierEasing(0f, 0f, 0.2f, 1f)

                1.0f at 1100 using CubicBezierEasing(0.4f, 0f, 0.2f, 1f)
            }
            anim
        } else {
            tween(350, 0, FastOutSlowInEasing)
        }
    }
}
