package ru.valvotra.vpn.ui.compose.eimi

/** Результат расчёта шнура. */
class CordOut(
    val hx: Double, val hy: Double, val gy: Double,
    val x1: Double, val xg: Double, val ex: Double, val ey: Double,
)
