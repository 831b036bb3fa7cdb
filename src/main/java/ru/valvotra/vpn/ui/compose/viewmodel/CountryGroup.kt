package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.ServerInfo

/** One country and the servers under it. */
data class CountryGroup(
    val country: String,
    val flag: String,
    val servers: List<ServerInfo>,
) { val count: Int get() = servers.size }
