/*
 * Converts between a local frame pivoting at (32, 79.5) and screen coordinates. It scales by s and
 * rotates by er degrees around (x, y). s2g inverts g2s, so g2s(32, 79.5) gives (x, y).
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class EdgeT(val x: Double, val y: Double, val er: Double, val s: Double) {
    private val c = cos(er * (PI / 180.0))
    private val sn = sin(er * (PI / 180.0))
    fun g2sX(gx: Double, gy: Double) = x + (gx - 32) * s * c - (gy - 79.5) * s * sn
    fun g2sY(gx: Double, gy: Double) = y + (gx - 32) * s * sn + (gy - 79.5) * s * c
    fun s2gX(px: Double, py: Double) = 32 + ((px - x) / s) * c + ((py - y) / s) * sn
    fun s2gY(px: Double, py: Double) = 79.5 - ((px - x) / s) * sn + ((py - y) / s) * c
}
