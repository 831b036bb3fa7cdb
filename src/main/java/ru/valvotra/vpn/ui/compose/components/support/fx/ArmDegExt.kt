package ru.valvotra.vpn.ui.compose.components.support.fx

/** Угол руки и её вынос. */
class ArmDegExt(val deg: Double, val ext: Double)
