package ru.valvotra.vpn.ui.compose.eimi

/** Input events from the stage, handed to [EimiEngine.handle]. */
sealed class Ev {
    /** A horizontal drag step, in dp. */
    class Pan(val dx: Double) : Ev()

    object Tap : Ev()
}
