/*
 * Builds the Float spec for a VpnState transition as a 600 ms tween eased by MechSpringEasing. The
 * vpnProgress segment is not consulted, so every state change animates alike.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object ButtonScaleSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(vpnProgress: Transition.Segment<VpnState>): FiniteAnimationSpec<Float> {
        val durationLong = 600
        // A delay of 0 equals the tween default, so the change starts in the same frame the state
        // changes.
        val offsetFar = 0
        val easingMech = MechSpringEasing
        return tween(
            durationMillis = durationLong,
            delayMillis = offsetFar,
            easing = easingMech
        )
    }
}
