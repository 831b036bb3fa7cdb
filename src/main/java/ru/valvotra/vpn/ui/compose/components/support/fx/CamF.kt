/*
 * Holds one frame's camera values; scrim is required, ez, jx and jy default to 1, the rest to 0.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class CamF(
    var scrim: Double,
    var ex: Double = 0.0, var ey: Double = 0.0,
    var ez: Double = 1.0, var er: Double = 0.0,
    var jx: Double = 1.0, var jy: Double = 1.0,
)
