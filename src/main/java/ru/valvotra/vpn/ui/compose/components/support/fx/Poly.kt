package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.hypot

// Polyline with cumulative arc lengths per point.
class Poly(val pts: List<DoubleArray>) {  // pts: [x, y] pairs
    /**
     * cum[0] is 0; (0,0),(3,4),(3,10) give 0,5,11. With no points len is 0.
     */
    val cum: DoubleArray = DoubleArray(pts.size).also { c ->
        for (i in 1 until pts.size) c[i] = c[i - 1] + hypot(pts[i][0] - pts[i - 1][0], pts[i][1] - pts[i - 1][1])
    }
    val len: Double get() = if (cum.isEmpty()) 0.0 else cum[cum.size - 1]
}
