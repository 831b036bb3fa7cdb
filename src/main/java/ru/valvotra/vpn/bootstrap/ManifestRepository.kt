package ru.valvotra.vpn.bootstrap

import android.util.Log
import java.time.Instant
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withTimeoutOrNull
import ru.valvotra.vpn.bootstrap.channel.ManifestChannel

/**
 * Resolves the current manifest by racing channels level by level: levels are walked in ascending
 * order and the first level to yield a verified manifest wins. Within a level, channels are probed
 * concurrently and the freshest verified version wins.
 *
 * Every candidate passes [ManifestVerifier] before it can be applied. When no channel yields a
 * verified manifest, the last verified [cache] entry is served.
 */
class ManifestRepository(
    private val channels: List<ManifestChannel>,
    private val verifier: ManifestVerifier,
    private val cache: ManifestCache,
    private val health: HealthScore,
    private val now: () -> Instant = { Instant.now() },
) {
    /** The manifest the engine should run this boot, and whether it could refresh over the network. */
    data class ResolveOutcome(
        val manifest: VerifyResult.Valid?,
        val networkReached: Boolean,
        /** True when [manifest] came from a non-network (baked) channel. */
        val servedFromBaked: Boolean,
    )

    /**
     * The last verified manifest from a previous boot, without touching the network. Returns null
     * before any successful fetch.
     */
    fun cached(): VerifyResult.Valid? = cache.read()

    /** Walks channel levels in ascending order; the first level that yields a verified manifest wins. */
    suspend fun resolve(): ResolveOutcome {
        val floor = cache.lastSeenVersion()
        // Issue time of the cached manifest, handed to the verifier along with the version floor.
        val lastIssuedAt = cached()?.manifest?.issuedAt?.let { parseInstant(it) }
        var networkReached = false

        /**
         * Levels run lowest first; channels sharing a level keep their list order inside the
         * group.
         */
        for ((level, group) in channels.groupBy { it.level }.toSortedMap()) {
            val outcome = raceLevel(group, floor, lastIssuedAt)
            // Set even when the level has no winner: a network rollback rejection still proves a
            // signed manifest was reachable.
            if (outcome.liveManifestSeen) networkReached = true
            // The first level with a winner returns at once, so higher levels are never probed.
            outcome.winner?.let { win ->
                cache.write(win.envelopeBytes, win.result, win.channelId)
                Log.i(TAG, "resolved manifest v${win.result.manifest.version} via ${win.channelId} (L$level)")
                return ResolveOutcome(win.result, networkReached, servedFromBaked = win.fromBaked)
            }
        }
        // No fresh manifest this boot — serve the last cached one, which may be null on first launch.
        return ResolveOutcome(cached(), networkReached, servedFromBaked = false)
    }

    /** Probes every channel in one level concurrently; returns the freshest verified winner, if any. */
    private suspend fun raceLevel(group: List<ManifestChannel>, floor: Long, lastIssuedAt: Instant?): LevelOutcome =
        coroutineScope {
            // Health order only sets launch order and tie-breaking; the winner is chosen by
            // highest version.
            val ordered = health.order(group) { it.id }
            // Each probe has its own 3-second cap (there is no cap over the whole level): a probe
            // still running then is cancelled and yields no probe, while channels that had
            // already answered are kept.
            val probes = run {
                ordered.map { ch ->
                    async { withTimeoutOrNull(3_000L) {
                        val bytes = ch.fetch()
                        // Only a null fetch counts against health. A manifest that fails
                        // verification records neither failure nor success.
                        if (bytes == null) {
                            health.recordFailure(ch.id)
                            return@withTimeoutOrNull ChannelProbe(winner = null, liveSignatureValid = false)
                        }
                        val result = verifier.verify(bytes, floor, now(), lastIssuedAt)
                        // Network channels returning a valid or rolled-back manifest count as a live signature.
                        val liveSignatureValid = ch.isNetwork && (result is VerifyResult.Valid || result is VerifyResult.Rejected.Rollback)
                        if (result is VerifyResult.Valid) {
                            health.recordSuccess(ch.id)
                            ChannelProbe(LevelWinner(result, bytes, ch.id, fromBaked = !ch.isNetwork), liveSignatureValid)
                        } else {
                            Log.d(TAG, "channel ${ch.id} rejected: $result")
                            ChannelProbe(winner = null, liveSignatureValid)
                        }
                    } }
                }.awaitAll()
            }.filterNotNull()
            // Ties on version go to the earliest channel in health order, because maxByOrNull
            // keeps the first maximum.
            LevelOutcome(
                winner = probes.mapNotNull { it.winner }.maxByOrNull { it.result.manifest.version },
                liveManifestSeen = probes.any { it.liveSignatureValid },
            )
        }

    // An unparseable issue time becomes null rather than failing the whole resolve.
    private fun parseInstant(s: String): Instant? =
        runCatching { Instant.parse(s) }.getOrNull()

    private data class ChannelProbe(val winner: LevelWinner?, val liveSignatureValid: Boolean)

    private data class LevelOutcome(val winner: LevelWinner?, val liveManifestSeen: Boolean)

    private data class LevelWinner(val result: VerifyResult.Valid, val envelopeBytes: ByteArray, val channelId: String, val fromBaked: Boolean)

    companion object {
        private const val TAG = "ManifestRepository"
    }
}
