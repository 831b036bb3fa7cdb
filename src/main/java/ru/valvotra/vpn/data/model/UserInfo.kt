/*
 * Serializable user record mapping the JSON key first_name to firstName; missing fields default to
 * 0 or null.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UserInfo(
    val id: Long = 0,
    @SerialName("first_name") val firstName: String? = null,
    val email: String? = null
)
