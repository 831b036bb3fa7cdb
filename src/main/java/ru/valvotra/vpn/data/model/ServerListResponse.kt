/*
 * Decodes a server list together with current and pinned server strings, which may be null, and a
 * required mode string.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerListResponse(
    val servers: List<ServerInfo>,
    @SerialName("current_server") val currentServer: String?,
    @SerialName("pinned_server") val pinnedServer: String?,
    val mode: String,
)
