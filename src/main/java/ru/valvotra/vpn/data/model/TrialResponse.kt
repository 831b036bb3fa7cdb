package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

/** Ответ на включение пробного периода. */
@Serializable
data class TrialResponse(
    @Serializable(with = FlexBooleanSerializer::class) val ok: Boolean = false,
    val subscription: SubscriptionInfo? = null,
    val error: String? = null,
)
