/*
 * Gives a Float animation for a VpnState transition: an 800 ms tween shaped by SmoothFlowEasing.
 * The segment is never read, so every state change gets the same timing.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object BezelInnerNeonAlphaSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Float>(800, easing = SmoothFlowEasing)
}
