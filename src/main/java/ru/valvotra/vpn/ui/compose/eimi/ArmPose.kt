package ru.valvotra.vpn.ui.compose.eimi

/** Снимок позы руки для отрисовки/анимации. */
class ArmPose(
    val front: Boolean,
    val sx: Double, val sy: Double,
    val ex: Double, val ey: Double,
    val hx: Double, val hy: Double,
    val ang: Double,
    val f1: Double, val f2: Double,
    val tipX: Double, val tipY: Double,
)
