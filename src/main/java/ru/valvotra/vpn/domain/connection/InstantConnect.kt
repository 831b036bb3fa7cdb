package ru.valvotra.vpn.domain.connection

/** Pure policy + gating for the cached instant-connect rung. */
object InstantConnect {

    /** Shelf life of a stored per-code / legacy active body (seven days). */
    const val SHELF_LIFE_MS = 7L * 86_400_000L

    /** Build the ordered, freshness-gated local candidate chain. Resolves storage via [meta] (liveness) then
     *  [stored] (body), preserving priority order; the legacy single-slot is reached via [legacy] and
     *  attributed [LocalRung.LEGACY] while fresh, [LocalRung.EXPIRED] once stale; [LocalRung.SYNTH] is the
     *  built candidate, always last. Times are epoch millis; shelf life is [SHELF_LIFE_MS]. */
    fun localCandidates(
        target: String?,
        autoOrder: List<String>,
        meta: (String) -> KeptMeta?,
        stored: (String) -> String?,
        legacyAtMs: Long?,
        legacy: () -> String?,
        synth: () -> String?,
        nowMs: Long,
        targetBad: Boolean = false,
    ): List<LocalCandidate> {
        // Strict less-than: a body exactly SHELF_LIFE_MS old is stale, e.g. saved 0 and now
        // 604_800_000.
        fun fresh(now: Long, savedAtMs: Long) = now - savedAtMs < SHELF_LIFE_MS
        // The body is read only when prepare reaches this candidate, so storage is not touched for
        // earlier successes.
        fun body(cc: String, rung: LocalRung) = LocalCandidate(cc, rung) { stored(cc) }

        // Target comes first, codes without meta are dropped, and duplicates in autoOrder are
        // kept.
        val order = (listOfNotNull(target) + autoOrder.filter { it != target })
            .mapNotNull { cc -> meta(cc)?.let { cc to it } }
        // A null legacyAtMs is not stale, so that legacy body still goes in as LEGACY after all
        // confirmed codes.
        val legacyStale = legacyAtMs != null && !fresh(nowMs, legacyAtMs)

        val out = mutableListOf<LocalCandidate>()
        // A known-bad target is preceded by the first confirmed, fresh code other than the target.
        if (target != null && targetBad) {
            // The bad target is not removed; it still follows at its TARGET rung, and the
            // replacement appears again at its own rung.
            val replacement = order.firstOrNull { (cc, m) ->
                cc != target && m.confirmed && fresh(nowMs, m.savedAtMs)
            }
            if (replacement != null) {
                out.add(body(replacement.first, LocalRung.INSTEAD))
            }
        }
        // Starting true for a stale legacy keeps it out of the LEGACY slot; it is added as EXPIRED
        // below instead.
        var legacyEmitted = legacyStale
        // Confirmed per-code first. A fresh legacy body goes before the first non-target code it is newer
        // than, else after all confirmed codes.
        for ((cc, m) in order.filter { it.second.confirmed && fresh(nowMs, it.second.savedAtMs) }) {
            // Example: confirmed target saved 100, auto code saved 50, legacy at 80 gives target,
            // legacy, auto.
            if (!legacyEmitted && cc != target && legacyAtMs != null && legacyAtMs > m.savedAtMs) {
                out.add(LocalCandidate(null, LocalRung.LEGACY, legacy)); legacyEmitted = true
            }
            out.add(body(cc, if (cc == target) LocalRung.TARGET else LocalRung.AUTO_ORDER))
        }
        if (!legacyEmitted) out.add(LocalCandidate(null, LocalRung.LEGACY, legacy))
        // Unconfirmed but fresh per-code bodies.
        for ((cc, m) in order.filter { !it.second.confirmed && fresh(nowMs, it.second.savedAtMs) }) {
            out.add(body(cc, LocalRung.UNCONFIRMED))
        }
        // Expired per-code bodies, then a stale legacy body.
        for ((cc, m) in order.filter { !fresh(nowMs, it.second.savedAtMs) }) {
            out.add(body(cc, LocalRung.EXPIRED))
        }
        if (legacyStale) out.add(LocalCandidate(null, LocalRung.EXPIRED, legacy))
        out.add(LocalCandidate(null, LocalRung.SYNTH, synth))   // always last
        return out
    }

    /**
     * Walk the local chain in priority order: stop at the first candidate whose body produces a non-blank
     * uri AND passes [tryImport]. A null/blank produce skips to the next; when no local candidate is
     * imported, [network] decides between [Prepared.FirstRun] and [Prepared.Failed].
     */
    suspend fun prepare(
        local: List<LocalCandidate>,
        tryImport: suspend (String) -> Boolean,
        network: suspend () -> Boolean,
    ): Prepared {
        for (c in local) {
            // A missing stored body or a blank one moves on instead of failing the chain.
            val uri = c.produce()?.takeIf { it.isNotBlank() } ?: continue
            if (tryImport(uri)) return Prepared.Local(c.code, c.rung, uri)
        }
        // network is called only after every local candidate, synth included, failed.
        return if (network()) Prepared.FirstRun else Prepared.Failed
    }
}
