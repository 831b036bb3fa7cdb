package ru.valvotra.vpn.domain.connection

/** One line of connection text the main screen shows under the power button. */
data class TrafficLine(val text: String)
