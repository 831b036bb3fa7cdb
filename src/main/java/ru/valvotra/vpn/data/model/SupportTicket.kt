package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

/** Обращение в поддержку, к которому привязано сообщение. */
@Serializable
data class SupportTicket(val id: Long = 0, val status: String? = null)
