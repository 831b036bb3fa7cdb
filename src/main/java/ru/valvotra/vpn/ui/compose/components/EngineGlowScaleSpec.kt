/*
 * Supplies a 1500 ms Float tween with SmoothFlowEasing for every VpnState transition, because the
 * segment argument is never examined when building the spec.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object EngineGlowScaleSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Float>(1500, easing = SmoothFlowEasing)
}
