/*
 * Produces the Color spec for a VpnState transition: an 800 ms tween with SmoothFlowEasing and no
 * start delay. The selector segment goes unused, so all state pairs share this timing.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color
import ru.valvotra.vpn.data.repository.VpnState

internal object CoreBorderColorSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Color> {
    override fun invoke(selector: Transition.Segment<VpnState>): FiniteAnimationSpec<Color> {
        val stdDuration = 800
        // A delay of 0 matches the tween default. A larger value would hold the color at its old
        // value for that many milliseconds first.
        val imms = 0
        val smooth = SmoothFlowEasing
        return tween<Color>(
            durationMillis = stdDuration,
            delayMillis = imms,
            easing = smooth
        )
    }
}
