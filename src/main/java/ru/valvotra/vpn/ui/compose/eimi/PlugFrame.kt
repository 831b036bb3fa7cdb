package ru.valvotra.vpn.ui.compose.eimi

/**
 * Один кадр вилки: положение вилки, шнур, фаза и значения эффектов.
 */
class PlugFrame(
    val plug: PlugOut,
    val cord: CordOut,
    val lit: Double,
    val type: String,
    val nextType: String,
    val phase: EimiEngine.PlugPhase,
    val pulseU: Double,
    val sparkK: Double,
    val homeWin: Double,
    val plugWin: Double,
    val colArgb: Int,
)
