/*
 * Holds two round-capped stroke styles and a check-mark path, all scaled by s; the tick stroke is
 * 1.3 times wider than the ring stroke.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke

internal class LcdInk(val s: Float) {
    val ring = Stroke(
        width = 2f * s,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )
    val tickLine = Stroke(
        width = 2.6f * s,
        cap = StrokeCap.Round,
        join = StrokeJoin.Round,
    )
    // Check mark shape, scaled by s
    val tick = Path().apply {
        // The path goes down to the corner, then up-right; with s = 2 it starts at (14.8, 24.8).
        moveTo(7.4f * s, 12.4f * s)
        lineTo(10.4f * s, 15.4f * s)
        lineTo(16.6f * s, 9.0f * s)
    }
}
