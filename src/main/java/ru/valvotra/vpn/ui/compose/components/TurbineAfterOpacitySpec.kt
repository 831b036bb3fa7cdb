/*
 * Returns an 800 ms SmoothFlowEasing Float tween for a VpnState transition. Every segment gets the
 * same spec because the argument is ignored.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object TurbineAfterOpacitySpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Float>(800, easing = SmoothFlowEasing)
}
