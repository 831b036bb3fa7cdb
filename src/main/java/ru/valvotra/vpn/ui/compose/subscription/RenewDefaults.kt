package ru.valvotra.vpn.ui.compose.subscription

/** Defaults for the pre-selected renew tariff. */
data class RenewDefaults(
    val planId: String,
    val devices: Int,
    val minDevices: Int,
    val devicesMax: Int? = null,
    val currentSeats: Int = 0,
)
