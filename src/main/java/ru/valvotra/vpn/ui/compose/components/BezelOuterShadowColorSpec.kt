/*
 * Animates Color values across VpnState changes with an 800 ms tween eased by SmoothFlowEasing.
 * The spec ignores the segment, so every state pair is timed the same.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color
import ru.valvotra.vpn.data.repository.VpnState

internal object BezelOuterShadowColorSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Color> {
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Color>(800, easing = SmoothFlowEasing)
}
