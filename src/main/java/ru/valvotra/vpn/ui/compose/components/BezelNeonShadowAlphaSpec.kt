/*
 * Returns the Float animation spec for a VpnState transition: an 800 ms SmoothFlowEasing tween
 * that is the same whatever states the segment joins.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object BezelNeonShadowAlphaSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Float>(800, easing = SmoothFlowEasing)
}
