/*
 * Builds density-scaled seat strokes, so widths and dash lengths are in dp.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke

/** Strokes used to draw the seats. */
class KassaSeatInk(density: Float) {
    val thin = Stroke(width = 1f * density)
    val dash = Stroke(width = 1.5f * density, pathEffect = PathEffect.dashPathEffect(floatArrayOf(4f * density, 3f * density)))
    /**
     * At density 3, unit is 2.75 px, giving the phone stroke 4.95 px.
     */
    val unit = 11f * density / 12f
    val phone = Stroke(width = 1.8f * unit)
}
