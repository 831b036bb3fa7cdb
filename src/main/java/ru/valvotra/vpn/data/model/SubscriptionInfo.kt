/*
 * Holds a subscription record decoded with kotlinx.serialization, mapping snake_case JSON keys
 * onto Kotlin properties and giving every field a default so that absent keys still decode.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The devicesMax field and the two Boolean flags are decoded by the custom DevicesMaxSerializer
 * and FlexBooleanSerializer. When their keys are missing, devicesLimit falls back to 5 and
 * devicesCount to 0.
 */
@Serializable
data class SubscriptionInfo(
    val status: String? = null,
    val plan: String? = null,
    @SerialName("expires_at") val expiresAt: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("started_at") val startedAt: String? = null,
    @SerialName("start_date") val startDate: String? = null,
    @SerialName("devices_count") val devicesCount: Int = 0,
    @SerialName("devices_limit") val devicesLimit: Int = 5,
    @SerialName("devices_max") @Serializable(with = DevicesMaxSerializer::class) val devicesMax: Int? = null,
    @SerialName("server_name") val serverName: String? = null,
    @SerialName("server_city") val serverCity: String? = null,
    @SerialName("server_code") val serverCode: String? = null,
    @SerialName("auto_renew") @Serializable(with = FlexBooleanSerializer::class) val autoRenew: Boolean = false,
    @SerialName("renewal_price") val renewalPrice: Int? = null,
    @SerialName("renewal_plan") val renewalPlan: String? = null,
    @SerialName("share_code") val shareCode: String? = null,
    @SerialName("is_shared") @Serializable(with = FlexBooleanSerializer::class) val isShared: Boolean = false,
)
