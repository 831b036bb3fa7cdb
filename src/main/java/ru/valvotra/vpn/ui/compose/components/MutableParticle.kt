/*
 * Holds one particle's position, velocity, size, color, shape, rotation, flip, drift, gravity,
 * drag and fade values. The var fields can be changed in place, while the val rates stay fixed.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.Color

class MutableParticle(
    var x: Float, var y: Float,
    var vx: Float, var vy: Float,
    val width: Float, val height: Float,
    val color: Color, val isCircle: Boolean,
    var rotation: Float,
    val baseRotationSpeed: Float,
    var flip: Float,
    val baseFlipSpeed: Float,
    var drift: Float,
    val driftSpeed: Float,
    val gravity: Float,
    val drag: Float,
    var alpha: Float,
    val decay: Float,
)
