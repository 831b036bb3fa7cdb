package ru.valvotra.vpn.ui.compose.eimi

/**
 * Положение и вид вилки в кадре.
 */
class PlugOut(
    val x: Double, val y: Double,
    val view: Int,
    val sx: Double,
    val k: Double,
    val morph: Double,
)
