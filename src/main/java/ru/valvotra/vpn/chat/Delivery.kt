/*
 * Holds a sequence number, client message UUID, outbox kind and support messages as one value,
 * compared field by field.
 */
package ru.valvotra.vpn.chat

import ru.valvotra.vpn.data.model.SupportMessage

data class Delivery(
    val seq: Long,
    val clientMsgUuid: String,
    val kind: OutboxKind,
    val messages: List<SupportMessage>,
)
