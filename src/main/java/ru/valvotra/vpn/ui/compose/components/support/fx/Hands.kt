package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Точки рук: кончики и основания правой и левой руки и точка вены.
 */
class Hands(
    val rTipX: Double,
    val rTipY: Double,
    val rHubX: Double,
    val rHubY: Double,
    val lTipX: Double,
    val lTipY: Double,
    val lHubX: Double,
    val lHubY: Double,
    val veinX: Double,
    val veinY: Double,
)
