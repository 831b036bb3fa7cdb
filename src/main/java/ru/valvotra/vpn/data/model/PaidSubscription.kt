/*
 * Maps the JSON expires_at key to a nullable expiry string, null if absent.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class PaidSubscription(
    @SerialName("expires_at") val expiresAt: String? = null,
)
