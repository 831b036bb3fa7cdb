/*
 * Serializable reply to sending a support message, holding the message and its ticket.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

/**
 * Both fields default to null, so either key may be missing when decoding.
 */
@Serializable
data class SendSupportMessageResponse(
    val message: SupportMessage? = null,
    val ticket: SupportTicket? = null,
)
