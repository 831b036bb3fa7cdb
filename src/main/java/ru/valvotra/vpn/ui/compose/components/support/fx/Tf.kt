package ru.valvotra.vpn.ui.compose.components.support.fx

/** Трансформ с центром поворота [cx], [cy]. */
class Tf(
    val tx: Double = 0.0, val ty: Double = 0.0,
    val rot: Double = 0.0, val s: Double = 1.0,
    val cx: Double = 0.0, val cy: Double = 0.0,
)
