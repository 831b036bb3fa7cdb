package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Страница сообщений чата поддержки; hasMore — есть ли сообщения старее. */
@Serializable
data class SupportMessagesResponse(
    val messages: List<SupportMessage> = emptyList(),
    @SerialName("has_more") @Serializable(with = FlexBooleanSerializer::class) val hasMore: Boolean = false,
    val effects: List<SupportEffectDto> = emptyList(),
)
