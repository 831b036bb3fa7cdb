package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.graphics.Color

/**
 * The constructor is private, so only code inside Plate can create instances.
 */
private class Plate private constructor(
    val w: Double, val h: Double, val r: Double,
    val fill: Color, val edge: Color,
)
