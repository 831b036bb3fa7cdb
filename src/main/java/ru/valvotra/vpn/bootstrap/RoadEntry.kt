/*
 * Holds one decoded entry; any omitted field takes its default, so only id, kind and host must be
 * present.
 */
package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * ipPin reads the JSON key ip_pin, and pin is decoded through PinListSerializer.
 */
@Serializable
data class RoadEntry(
    val id: String,
    val kind: String,
    val host: String,
    val port: Int? = null,
    @SerialName("ip_pin") val ipPin: String? = null,
    val weight: Double = 1.0,
    val money: Boolean = true,
    @Serializable(PinListSerializer::class) val pin: List<String> = emptyList(),
)
