/*
 * Serializable endpoint record: the JSON key host_or_ip maps to hostOrIp, and only transport may
 * be omitted, in which case it defaults to null.
 */
package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServiceEntry(
    val id: String,
    @SerialName("host_or_ip") val hostOrIp: String,
    val port: Int,
    val pbk: String,
    val sid: String,
    val sni: String,
    val fp: String,
    val transport: String? = null,
)
