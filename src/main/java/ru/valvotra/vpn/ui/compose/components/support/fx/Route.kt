package ru.valvotra.vpn.ui.compose.components.support.fx

// A sampled polyline with per-point widths and parameters.
class Route(
    val xs: DoubleArray, val ys: DoubleArray,
    val w: DoubleArray,
    val t: DoubleArray, val n: Int,
    val len: Double, val sFl: Double,
)
