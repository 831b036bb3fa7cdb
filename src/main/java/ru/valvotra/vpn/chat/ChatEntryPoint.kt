package ru.valvotra.vpn.chat

import dagger.hilt.EntryPoint
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

/**
 * Hands the shared [ChatOutbox] to components that cannot receive it by constructor injection.
 */
@EntryPoint
@InstallIn(SingletonComponent::class)
interface ChatEntryPoint {
    /**
     * Callers are meant to receive the one shared outbox.
     */
    fun chatOutbox(): ChatOutbox
}
