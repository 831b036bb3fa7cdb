/*
 * Scene timing and shape numbers. tI = tF + tf, which is 1.86 for CamK3, CamK3's splat time.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class DropP(
    val t0: Double,
    val tF: Double,
    val tf: Double,
    val te: Double,
    val stretch: Double,
    val squash: Double,
    val zL: Double,
    val wake: Double,
    val heavy: Boolean = false,
) {
    val tI: Double
        get() = tF + tf
}
