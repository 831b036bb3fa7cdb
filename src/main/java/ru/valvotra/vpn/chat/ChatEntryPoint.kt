package ru.valvotra.vpn.chat

/**
 * Hands the shared [ChatOutbox] to components that cannot receive it by constructor injection.
 */
interface ChatEntryPoint {
    /**
     * Callers are meant to receive the one shared outbox.
     */
    fun chatOutbox(): ChatOutbox
}
