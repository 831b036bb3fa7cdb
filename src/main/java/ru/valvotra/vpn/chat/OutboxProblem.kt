package ru.valvotra.vpn.chat

/**
 * An entry that keeps failing. [words] is text meant for the user, not for a log.
 */
data class OutboxProblem(val seq: Long, val words: String)
