/*
 * Returns a 1500 ms SmoothFlowEasing tween for a Float driven by VpnState transitions. It ignores
 * the segment, so each state change takes the same time.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object EngineGlowOpacitySpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Float>(1500, easing = SmoothFlowEasing)
}
