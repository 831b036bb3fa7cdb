package ru.valvotra.vpn.ui.compose.eimi

/** Кадр солнца и пыли. */
class DustFrame(
    val sunCx: Double, val sunCy: Double, val sunRx: Double, val sunRy: Double,
    val sunA: Double,
    val dots: List<DoubleArray>,
)
