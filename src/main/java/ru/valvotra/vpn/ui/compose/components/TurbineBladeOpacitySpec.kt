/*
 * Returns an 800 ms Float tween with LinearEasing for any VpnState transition. With constant speed
 * a change from 0 to 1 reaches 0.25 at 200 ms.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object TurbineBladeOpacitySpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Float>(800, easing = LinearEasing)
}
