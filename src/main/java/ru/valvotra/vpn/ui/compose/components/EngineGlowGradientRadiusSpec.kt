/*
 * Gives a Float spec for VpnState transitions as a 1500 ms SmoothFlowEasing tween. That is longer
 * than the 800 ms used by several neighbouring specs, and it ignores the segment.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object EngineGlowGradientRadiusSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Float>(1500, easing = SmoothFlowEasing)
}
