/*
 * Plain data holding a kind string with required s and o values; position, r, the three flags and
 * the offsets default to zero or false.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class Part(
    val kind: String,
    val x: Double = 0.0, val y: Double = 0.0,
    val s: Double,
    val r: Double = 0.0,
    val o: Double,
    val grid: Boolean = false,
    val back: Boolean = false,
    val head: Boolean = false,
    val dx: Double = 0.0, val dy: Double = 0.0,
)
