/*
 * Holds one server entry decoded with kotlinx.serialization; three snake_case JSON keys map onto
 * camelCase properties through SerialName.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ServerInfo(
    val code: String,
    val country: String,
    @SerialName("country_flag") val countryFlag: String,
    val city: String,
    @SerialName("load_percent") val loadPercent: Int,
    @SerialName("is_recommended") val isRecommended: Boolean,
)
