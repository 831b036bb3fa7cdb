/*
 * Data record with an id, a kind and a creation time, read through kotlinx.serialization.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Defaults let decoding succeed when the JSON leaves out a field.
 */
@Serializable
data class SupportEffectDto(
    val id: Long = 0,
    val kind: String = "",
    @SerialName("created_at") val createdAt: String = ""
)
