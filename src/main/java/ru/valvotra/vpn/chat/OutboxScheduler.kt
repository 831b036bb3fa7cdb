package ru.valvotra.vpn.chat

/**
 * Schedules the next flush of the outbox.
 */
interface OutboxScheduler {
    /** A flush is due in [delayMs]. */
    fun schedule(delayMs: Long)
}
