package ru.valvotra.vpn.ui.compose.components.support.fx

/** Угол плеча, угол локтя и вынос руки. */
class ArmIk(val deg: Double, val elbow: Double, val ext: Double)
