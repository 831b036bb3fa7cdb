package ru.valvotra.vpn.domain.connection

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import ru.valvotra.vpn.data.repository.ServerBodyStore

/**
 * Queues the user's server choice and drains it through [send].
 *
 * A click only queues (one synchronous write, no network); [drain] later sends the pending report
 * and stores whatever the response carried.
 *
 * **Ledger** — one durable [ChoiceCell] holding `<epochMillis>|<uuid>|<choice>`. A new choice
 * overwrites a pending one (only the freshest is worth sending); a stale entry (older than [TTL_MS])
 * is dropped without firing a request.
 *
 * Pure (injected cell / clock / sender) so it is covered by plain JVM unit tests.
 */
class ChoiceReporter(
    private val cell: ChoiceCell,
    private val store: ServerBodyStore,
    private val clock: () -> Long,
    /** Sends ONE choice report and returns the subscription that came back (`null` = unreachable →
     *  stop the drain). */
    private val send: suspend (uuid: String, choice: String) -> LiveSubscription?,
    /** Fires for every served response, with the choice that was sent. Default = nothing. */
    private val onFresh: suspend (uuid: String, choice: String, fresh: LiveSubscription) -> Unit = { _, _, _ -> },
) {
    /** Serialises [drain] so concurrent drains do not send the same entry twice. */
    private val mutex = Mutex()

    companion object {
        /** The choice reported when the user picks automatic selection. */
        const val AUTO = "auto"
        // 24 × 60 × 60 × 1000 = 86,400,000 ms, one day.
        const val TTL_MS = 24L * 60 * 60 * 1000

        /** `<epochMillis>|<uuid>|<choice>` — uuid must not contain `|`, epoch is digits, and the
         *  choice is `auto` or a [ServerBodyStore.isCode] code, so splitting on `|` is unambiguous. */
        private const val SEP = "|"
    }

    /** Overwrite the pending choice with the latest one. */
    fun record(uuid: String, choice: String) {
        // A uuid holding the separator would split into more than three parts and be read back as
        // malformed.
        if (uuid.isBlank() || uuid.contains(SEP)) return
        if (choice != AUTO && !ServerBodyStore.isCode(choice)) return
        // A failing write is swallowed, so a click never throws.
        runCatching { cell.write("${clock()}$SEP$uuid$SEP$choice") }
    }

    /** The choice of the pending (not yet drained) report, or null. Includes a stale entry that
     *  [drain] has not dropped yet. */
    fun pending(): String? = entry()?.choice

    /** Sends the pending report, and any recorded while one was in flight, until the ledger is
     *  empty, a stale entry is dropped or `send` returns null. Returns how many reports went out. */
    suspend fun drain(): Int = mutex.withLock {
        var synced = 0
        // Raw ledger values already sent in this pass: an entry that shows up again (e.g. its clear
        // failed) ends the loop instead of being re-sent forever.
        val seen = HashSet<String>()
        var head = entry()
        // An entry seen earlier in this pass is taken as a failed clear, so the loop ends instead
        // of re-sending it.
        while (head != null && head.raw !in seen) {
                // A timestamp ahead of the clock gives a negative age, so that entry is never
                // treated as stale.
                if (clock() - head.at > TTL_MS) {
                    // Stale past the TTL — drop it without sending. clearIf only clears what is still
                    // this exact snapshot, so a newer choice recorded meanwhile survives.
                    clearIf(head)
                    break
                }
                // On null, the entry stays in the cell for a later drain and is not counted.
                val fresh = send(head.uuid, head.choice) ?: break
                // Marked only after a successful send, so a retry in a later drain is not blocked.
                seen += head.raw
                clearIf(head)
                synced++
                // The server's served code wins; otherwise the sent choice, unless it was AUTO.
                val served = fresh.served ?: head.choice.takeIf { it != AUTO }
                if (served != null) {
                    // The last flag is true only when the server named the code itself.
                    store.put(head.uuid, served, fresh.body, fresh.source, fresh.served != null)
                }
                // Fires even when nothing was stored, such as AUTO with no served code.
                onFresh(head.uuid, head.choice, fresh)
                head = entry()
            }
        // Counts sends only; a dropped stale entry is not included.
        synced
    }

    // ── ledger ───────────────────────────────────────────────────────────────

    private class Entry(val raw: String, val at: Long, val uuid: String, val choice: String)

    /** Reads the cell as an [Entry], or null if empty/malformed (a corrupt cell is dropped, not fatal). */
    private fun entry(): Entry? {
        val raw = runCatching { cell.read() }.getOrNull() ?: return null
        val parts = raw.split(SEP)
        /**
         * Extra separators or a missing field leave the entry unread without clearing the cell.
         */
        if (parts.size != 3) return null
        val at = parts[0].toLongOrNull() ?: return null
        return Entry(raw, at, parts[1], parts[2])
    }

    /** Clears the cell ONLY if it still holds [expected] — i.e. the snapshot [drain] is operating on.
     *  A re-pick landed during an await writes a DIFFERENT raw value, which must not be touched. */
    private fun clearIf(expected: Entry) {
        // A failing read yields null, which never matches, so the cell is left alone.
        if (runCatching { cell.read() }.getOrNull() == expected.raw) {
            runCatching { cell.write(null) }
        }
    }
}
