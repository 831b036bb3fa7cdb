package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

/** Ответ на отметку сообщений поддержки прочитанными. */
@Serializable
data class SupportReadResponse(@Serializable(with = FlexBooleanSerializer::class) val ok: Boolean = false)
