package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.graphics.Color

/**
 * Size and colours of one socket plate.
 */
internal class Plate(
    val w: Double, val h: Double, val r: Double,
    val fill: Color, val edge: Color,
)
