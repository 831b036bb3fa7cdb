/*
 * Gives VPN text colour one 1100 ms cubic-bezier tween in both directions, because the segment is
 * never read. Its length matches the alpha ignition in TextIgnitionAlphaSpec.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

object VpnTextColorSpec {

    @Composable
    operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Color> {
        return tween(
            durationMillis = 1100,
            delayMillis = 0,
            easing = CubicBezierEasing(0.2f, 0f, 0f, 1f)
        )
    }
}
