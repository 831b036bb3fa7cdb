package ru.valvotra.vpn.chat

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * ChatKit ties the chat session steps (forget, relogin, hold, owner confirmation) to the
 * outbox and the history.
 */
class ChatKit(
    val outbox: ChatOutbox,
    val history: ChatHistory,
    val roads: ChatRoads,
    val io: CoroutineDispatcher = Dispatchers.IO,
    /** Production reads the wall clock; a test may pass a fake. */
    val clock: () -> Long = { System.currentTimeMillis() },
) {

    /**
     * Clears the stored history and drops everything the outbox holds.
     */
    suspend fun forget() {
        withContext(io) {
            // History is cleared first, so it is already empty if outbox.forget throws.
            history.write(emptyList())
            outbox.forget()
        }
    }

    /**
     * Holds the outbox for [ownerBefore], runs [login] once and, if [ownerAfter] names an owner
     * for its result, confirms that owner. The login result is returned untouched.
     */
    suspend fun <T> relogin(
        ownerBefore: Long?,
        ownerAfter: (T) -> Long?,
        login: suspend () -> T,
    ): T {
        // The hold comes before login; if login throws, the outbox stays held and no owner is
        // confirmed.
        holdFor(ownerBefore)
        val fresh = login()
        // A null owner for the result leaves the outbox held.
        ownerAfter(fresh)?.let { ownerNamed(it) }
        return fresh
    }

    /** Confirms [owner] as the session owner; non-positive owners are ignored. */
    suspend fun ownerNamed(owner: Long) {
        // Zero or negative owners return before touching the outbox, so any hold stays in place.
        if (owner <= 0L) return
        withContext(io) {
            // The outbox held for this owner is released; held for another one, everything is
            // forgotten; nothing held, nothing to do.
            when (outbox.heldFor(owner)) {
                true -> outbox.release()
                // A hold for another owner drops the history and the outbox rather than releasing
                // them.
                false -> forget()
                null -> Unit
            }
        }
    }

    /**
     * Holds the outbox for [owner].
     */
    suspend fun holdFor(owner: Long?) {
        withContext(io) { outbox.hold(owner) }
    }
}
