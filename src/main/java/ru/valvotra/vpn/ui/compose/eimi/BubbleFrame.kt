package ru.valvotra.vpn.ui.compose.eimi

/** Кадр облачка. */
class BubbleFrame(
    val a: Double, val k: Double,
    val x: Double, val y: Double, val tipX: Double, val tipY: Double,
    val cx: Double, val cy: Double,
)
