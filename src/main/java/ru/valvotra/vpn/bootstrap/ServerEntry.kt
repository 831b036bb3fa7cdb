package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Описание одного сервера.
 */
@Serializable
data class ServerEntry(
    val code: String,
    val name: String,
    val ip: String,
    val port: Int,
    val pbk: String,
    val sni: String,
    val sid: List<String>,
    val fp: String,
    val weight: Double,
    val transport: String? = null,
    @SerialName("xhttp_path") val xhttpPath: String? = null,
    @SerialName("xhttp_host") val xhttpHost: String? = null,
    @SerialName("xhttp_mode") val xhttpMode: String? = null,
)
