package ru.valvotra.vpn.ui.compose.components.support.fx

/** A point on a stroke: position, unit normal, width and arc fraction [u]. */
class Sample(val x: Double, val y: Double, val nx: Double, val ny: Double, val w: Double, val u: Double)
