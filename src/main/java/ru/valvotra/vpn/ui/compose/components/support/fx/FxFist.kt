package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Fist parameters for one hand.
 */
class FxFist(
    val k: Double,
    val fin: Double,
    val pump: Double = 0.0,
    val sc: Double = 1.0,
)
