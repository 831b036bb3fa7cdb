package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * HeartAt — сердце в точке ([x], [y]) размера [w], повёрнутое на [rot]
 * градусов; [mapX]/[mapY] переводят локальные (u, v) в экранные.
 */
class HeartAt(val x: Double, val y: Double, val w: Double, val rot: Double) {
    /**
     * Degrees are converted to radians once, not on every map call.
     */
    private val cosR = cos(rot * PI / 180)
    private val sinR = sin(rot * PI / 180)

    /**
     * (u, v) is rotated by rot, scaled by w and then offset by (x, y).
     */
    fun mapX(u: Double, v: Double) = x + w * (u * cosR - v * sinR)

    fun mapY(u: Double, v: Double) = y + w * (u * sinR + v * cosR)
}
