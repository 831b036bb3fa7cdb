/*
 * Animates a Color over 800 ms for any VpnState transition, ignoring the segment. It uses
 * LinearEasing rather than SmoothFlowEasing.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.tween
import androidx.compose.ui.graphics.Color
import ru.valvotra.vpn.data.repository.VpnState

internal object IconColorSpec : (Transition.Segment<VpnState>) -> FiniteAnimationSpec<Color> {
    /**
     * With linear easing the fraction grows at a constant rate: at 400 ms the color is exactly
     * half-way between the old and new values.
     */
    override fun invoke(segment: Transition.Segment<VpnState>) =
        tween<Color>(
            800,
            easing = LinearEasing
        )
}
