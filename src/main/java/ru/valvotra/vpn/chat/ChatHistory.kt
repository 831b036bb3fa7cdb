/*
 * Declares the persisted chat history read and write contract that ChatHistoryStore implements.
 */
package ru.valvotra.vpn.chat

import ru.valvotra.vpn.data.model.SupportMessage

/**
 * Persisted chat history.
 */
interface ChatHistory {
    fun read(): List<SupportMessage>
    fun write(messages: List<SupportMessage>)
}
