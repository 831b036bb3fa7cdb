package ru.valvotra.vpn.domain.connection

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

object FreshBodyPolicy {

    /** Anti-spam floor: a non-snapshot entry-change re-dial is honoured at most once per this window. */
    const val MIN_REDIAL_INTERVAL_MS = 5 * 60_000L

    private const val PROXY_TAG = "proxy"

    /**
     * Order matters: equality is checked before source, so an identical body is NOTHING even from
     * a mirror, and onSynth skips both the entry compare and the throttle.
     */
    fun move(
        running: String?,
        fresh: String,
        source: SubSource,
        onSynth: Boolean,
        lastRedialAtMs: Long?,
        nowMs: Long,
    ): FreshMove {
        // (1) nothing to propagate from.
        if (running == null) return FreshMove.KEEP_FOR_NEXT
        // (2) identical body → no-op, in every state.
        if (running == fresh) return FreshMove.NOTHING
        // (3) non-authoritative → agreement, not truth.
        if (source == SubSource.MIRROR_SNAPSHOT || source == SubSource.MIRROR_UNKNOWN) return FreshMove.KEEP_FOR_NEXT
        // (4) onSynth escape hatch — a synth fallback is re-dialled right away.
        if (onSynth) return FreshMove.REDIAL_NOW
        // (5) only non-entry bytes differ (entry outbound unchanged): adopt on restart only.
        if (entryOf(running) == entryOf(fresh)) return FreshMove.KEEP_FOR_NEXT
        // Live re-dial on an entry change.
        // (6) anti-spam throttle: a live re-dial is honoured at most once per MIN_REDIAL_INTERVAL_MS.
        if (lastRedialAtMs != null && nowMs - lastRedialAtMs < MIN_REDIAL_INTERVAL_MS) return FreshMove.KEEP_FOR_NEXT
        // Reached when lastRedialAtMs is null or at least 300_000 ms old, e.g. last 1_000 and now
        // 301_000.
        return FreshMove.REDIAL_NOW
    }

    /** The `outbounds[tag=="proxy"]` object. Falls back to the trimmed body when there is no proxy
     *  outbound (custom JSON, an unparseable body) so the compare stays safe. */
    private fun entryOf(body: String): Any {
        // An unparseable body gives null here instead of throwing, so it is compared as trimmed
        // text.
        val root = runCatching { Json.parseToJsonElement(body) }.getOrNull()
        val outbounds = (root as? JsonObject)?.get("outbounds") as? JsonArray
            ?: return body.trim()
        // Only the first object tagged "proxy" counts, and non-object elements are skipped.
        val proxy = outbounds.firstOrNull {
            it is JsonObject && (it["tag"] as? JsonPrimitive)?.content == PROXY_TAG
        }
        // A JsonObject never equals a String, so a body gaining or losing its proxy outbound
        // counts as an entry change.
        return proxy ?: body.trim()
    }
}
