/*
 * Builds the Float spec for VpnState transitions: an 800 ms tween with SmoothFlowEasing and zero
 * delay. The current segment is accepted but unused, so all state changes share this timing.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import ru.valvotra.vpn.data.repository.VpnState

internal object IconScaleSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Float> {
    override fun invoke(current: Transition.Segment<VpnState>): FiniteAnimationSpec<Float> {
        val dur = 800
        // Zero delay is the tween default, so the change starts immediately on a state change.
        val dly = 0
        val ez = SmoothFlowEasing
        return tween<Float>(
            durationMillis = dur,
            delayMillis = dly,
            easing = ez
        )
    }
}
