/*
 * Computes a unit size from the width and height, then builds GeoKA, GeoKB and GeoKC lazily,
 * passing this instance to each.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.min

class Lay3(val w: Double, val h: Double) {
    /**
     * For example, w = 100 and h = 400 give min(56, 108) / 52 ≈ 1.08.
     */
    val s0 = min(w * 0.56, h * 0.27) / 52

    val kA: GeoKA by lazy { GeoKA(this) }
    val kB: GeoKB by lazy { GeoKB(this) }
    val kC: GeoKC by lazy { GeoKC(this) }
}
