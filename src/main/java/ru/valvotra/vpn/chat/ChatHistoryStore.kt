package ru.valvotra.vpn.chat

import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import ru.valvotra.vpn.data.model.SupportMessage

/**
 * The [ChatHistory] backend kept in a one-slot text store. The stored format is a JSON array
 * of [SupportMessage].
 */
class ChatHistoryStore(private val slot: TextSlot) : ChatHistory {

    override fun read(): List<SupportMessage> {
        // A missing slot reads as an empty list.
        val text = slot.read() ?: return emptyList()
        // An unreadable slot reads as empty; synthetic ids are never returned.
        return runCatching { JSON.decodeFromString(SERIALIZER, text) }.getOrNull()
            ?.filter { it.id in 1L until SYNTHETIC_ID_FLOOR }
            ?: emptyList()
    }

    override fun write(messages: List<SupportMessage>) {
        // Synthetic ids (≥ SYNTHETIC_ID_FLOOR, or non-positive) are not persisted.
        val live = messages.filter { it.id in 1L until SYNTHETIC_ID_FLOOR }
        // id-dedup, then keep the MAX_KEPT highest ids, persisted in ascending id order.
        val kept = live.distinctBy { it.id }
            .sortedBy { it.id }
            .takeLast(MAX_KEPT)
        val text = JSON.encodeToString(SERIALIZER, kept)
        // Serialized outside the lock; only the slot write is synchronized.
        synchronized(writeLock) { slot.write(text) }
    }

    companion object {
        /**
         * Example: live ids 1..250 are persisted as ids 51..250.
         */
        const val MAX_KEPT = 200
        /**
         * Ids from here up, and zero or negative ids, are never stored or returned.
         */
        const val SYNTHETIC_ID_FLOOR = 1_000_000_000L
        private val JSON = Json {
            // Extra stored fields are skipped, so such history still decodes instead of reading as
            // empty.
            ignoreUnknownKeys = true
            encodeDefaults = true
        }
        private val SERIALIZER: KSerializer<List<SupportMessage>> = ListSerializer(SupportMessage.serializer())
    }

    private val writeLock = Any()
}
