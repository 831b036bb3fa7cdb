/*
 * Result of one outbox send attempt, as built by RepoChatSender and SendVerdict; Pause carries an
 * absolute epoch-millisecond deadline.
 */
package ru.valvotra.vpn.chat

import ru.valvotra.vpn.data.model.SupportMessage

sealed interface SendOutcome {
    data class Sent(
        val messages: List<SupportMessage>,
    ) : SendOutcome
    data class Pause(val untilMs: Long, val words: String) : SendOutcome
    data class Refused(val words: String) : SendOutcome
    data class Retry(val words: String) : SendOutcome
}
