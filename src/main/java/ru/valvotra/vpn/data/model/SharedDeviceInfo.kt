/*
 * Holds one device entry decoded from JSON with kotlinx.serialization, mapping the snake_case keys
 * onto Kotlin properties. Every property has a default, so a payload that omits any key still
 * decodes.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key "id" lands in unlinkId. An absent kind becomes "link", an absent can_unlink becomes
 * true, and absent can_restore and can_hide become false. Those three flags decode through
 * FlexBooleanSerializer rather than the built-in boolean serializer.
 */
@Serializable
data class SharedDeviceInfo(
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("joined_at") val joinedAt: String? = null,
    @SerialName("model") val model: String? = null,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
    @SerialName("id") val unlinkId: Int? = null,
    @SerialName("kind") val kind: String = "link",
    @SerialName("can_unlink") @Serializable(with = FlexBooleanSerializer::class) val canUnlink: Boolean = true,
    @SerialName("gifted_days") val giftedDays: Int? = null,
    @SerialName("gift_id") val giftId: Int? = null,
    @SerialName("gift_left_seconds") val giftLeftSeconds: Long? = null,
    @SerialName("gift_state") val giftState: String? = null,
    @SerialName("gift_words") val giftWords: String? = null,
    @SerialName("model_name") val modelName: String? = null,
    @SerialName("device_kind") val deviceKind: String? = null,
    @SerialName("program_id") val programId: Int? = null,
    @SerialName("app_name") val appName: String? = null,
    @SerialName("seat") val seat: String? = null,
    @SerialName("unlinked_at") val unlinkedAt: String? = null,
    @SerialName("can_restore") @Serializable(with = FlexBooleanSerializer::class) val canRestore: Boolean = false,
    @SerialName("can_hide") @Serializable(with = FlexBooleanSerializer::class) val canHide: Boolean = false,
)
