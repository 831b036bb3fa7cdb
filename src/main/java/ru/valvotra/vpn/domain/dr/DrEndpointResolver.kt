package ru.valvotra.vpn.domain.dr

import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.valvotra.vpn.bootstrap.BakedRoads
import ru.valvotra.vpn.bootstrap.ControlPlane
import ru.valvotra.vpn.bootstrap.IpSeedPair
import ru.valvotra.vpn.net.road.RoadGate
import ru.valvotra.vpn.net.road.RoadService

/**
 * Computes the ORDERED ladder of backend candidates and sticks to the one that last
 * worked.
 *
 * ## Ladder (most-preferred first, see [DrTier])
 *
 * 1. **PRIMARY** — [primaryBase].
 * 2. **API_SIBLING** — every control-plane host except the primary one, ordered by
 *    weight descending.
 * 3. **IP_PIN** — every control-plane host carrying a usable IP pin, reached by that
 *    address (see [seedFor]) while keeping the hostname.
 * 4. **DR** — [drBase], the last resort.
 *
 * ## Sticky winner
 *
 * - [reportSuccess] makes a candidate the winner; the sticky window restarts only when
 *   the winner changes.
 * - [reportFailure] only acts when the failed candidate is the live winner. The winner
 *   then moves one rung down the ladder; past the last rung it is cleared, so the top
 *   of the ladder is used again.
 * - Once [reprobeIntervalMs] has elapsed since the winner was set, it is cleared and
 *   the top of the ladder is used again.
 *
 * @param controlPlanes returns the bootstrap control-plane hosts; read on every call,
 *   not captured at construction.
 * @param primaryBase primary base URL, [DEFAULT_PRIMARY_BASE] by default.
 * @param drBase the DR backend base URL, [DEFAULT_DR_BASE] by default.
 * @param clock time source in milliseconds.
 * @param reprobeIntervalMs how long a winner stays sticky.
 */
class DrEndpointResolver(
    private val controlPlanes: () -> List<ControlPlane>,
    private val primaryBase: HttpUrl = DEFAULT_PRIMARY_BASE,
    private val drBase: HttpUrl = DEFAULT_DR_BASE,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val reprobeIntervalMs: Long = DEFAULT_REPROBE_INTERVAL_MS,
    /**
     * Optional road service — when provided, [isRewritable] delegates to it and
     * [subscriptionUrl] / [apiUrl] are built against [DEFAULT_PRIMARY_BASE]. When null,
     * these methods use [currentBase].
     */
    private val roads: RoadService? = null,
) {
    // The const origins below are compile-time constants, so these initializers can use them even
    // though they are declared later.
    companion object {
        /** Primary backend. */
        val DEFAULT_PRIMARY_BASE: HttpUrl =
            PRIMARY_ORIGIN.toHttpUrl()

        /** DR backend — the last-resort fallback. */
        val DEFAULT_DR_BASE: HttpUrl =
            DR_ORIGIN.toHttpUrl()

        const val PRIMARY_ORIGIN: String = BakedRoads.MAIN_ORIGIN
        const val DR_ORIGIN: String = BakedRoads.MIRROR_ORIGIN

        private const val DEFAULT_SERVER = "auto"

        /** Default sticky window of a winner. */
        const val DEFAULT_REPROBE_INTERVAL_MS: Long = 60_000L
    }

    // Stored as tier plus host rather than a candidate, so a rebuilt ladder can still be matched;
    // host comparisons ignore case. Null means no winner, so the top of the ladder is used.
    private var winnerKey: Pair<DrTier, String>? = null

    private var winnerStickySinceMs: Long = 0L

    // Guards winnerKey and winnerStickySinceMs; every read or write of them happens inside
    // synchronized(lock).
    private val lock = Any()

    /**
     * True while the last candidate reported as successful was the [DrTier.DR] one. Set by
     * [reportSuccess]; cleared when a candidate of any other tier succeeds.
     */
    private val _drModeActive = MutableStateFlow(false)
    val drModeActive: StateFlow<Boolean> = _drModeActive.asStateFlow()

    /**
     * The road service as a [RoadGate], or null when no [RoadService] was wired.
     */
    val roadGate: RoadGate? get() = roads

    /**
     * Ordered candidates, most-preferred first:
     * `[PRIMARY] + [API_SIBLING]* + [IP_PIN]* + [DR]`.
     */
    fun candidates(): List<DrCandidate> {
        // Read fresh on every call. The sort is stable, so planes of equal weight keep their
        // source order in both the API_SIBLING and IP_PIN tiers.
        val planes = controlPlanes().sortedByDescending { it.weight }
        val primaryHost = primaryBase.host
        val list = mutableListOf<DrCandidate>()

        // PRIMARY is always first and DR always last, so the ladder is never empty and
        // ladder.first() cannot throw.
        list += DrCandidate(primaryBase, DrTier.PRIMARY)

        // The primary host is already covered by the PRIMARY tier.
        planes.filterNot { it.host.equals(primaryHost, ignoreCase = true) }
            .mapNotNull { plane -> hostBase(plane.host)?.let { DrCandidate(it, DrTier.API_SIBLING) } }
            .forEach(list::add)

        // Unlike siblings, the primary host is not filtered out here. A plane is listed only when
        // IpSeedPair.ofLiteral accepts its pin and its host parses.
        planes.mapNotNull { plane ->
            IpSeedPair.ofLiteral(plane.ipPin, plane.host) ?: return@mapNotNull null
            hostBase(plane.host)?.let { DrCandidate(it, DrTier.IP_PIN, plane.ipPin) }
        }.forEach(list::add)

        list += DrCandidate(drBase, DrTier.DR)
        return list
    }

    /**
     * The current winner, or the top of the ladder when there is none, it has expired or
     * it is no longer on the ladder.
     */
    fun currentWinner(): DrCandidate = synchronized(lock) { effectiveWinnerLocked() }

    /** The base URL of the current winner. */
    fun currentBase(): HttpUrl = currentWinner().baseUrl

    /**
     * Report [candidate] as healthy and make it the winner. The sticky window restarts
     * only when the winner changes. Also updates [drModeActive]: a DR win raises it, any
     * other tier clears it.
     */
    fun reportSuccess(candidate: DrCandidate) {
        synchronized(lock) {
            val current = winnerKey
            // Repeated success of the same winner keeps the original start time, so it cannot stay
            // sticky longer than reprobeIntervalMs.
            if (current == null || current.first != candidate.tier || !current.second.equals(candidate.host, ignoreCase = true)) {
                winnerKey = candidate.tier to candidate.host
                winnerStickySinceMs = clock()
            }
            // Runs on every success, even when the winner is unchanged.
            _drModeActive.value = candidate.tier == DrTier.DR
        }
    }

    /**
     * Report [candidate] as failed. A report that does not match the live winner is
     * ignored; otherwise the winner moves one rung down the ladder, and is cleared when
     * there is no rung below.
     */
    fun reportFailure(candidate: DrCandidate) {
        synchronized(lock) {
            // One ladder snapshot is used both to match the winner and to find the next rung, so
            // the two cannot disagree.
            val fresh = candidates()
            // With no winner, or an expired one, this is the top rung, so a PRIMARY failure moves
            // to the second rung.
            val current = effectiveWinnerLocked(fresh)
            // Several in-flight requests failing against one winner move it only one rung: after
            // the first report the rest no longer match.
            if (candidate.tier != current.tier ||
                !candidate.host.equals(current.host, ignoreCase = true)
            ) return

            // The next rung is derived from the live winner.
            val startIndex = fresh.indexOfFirst {
                it.tier == current.tier && it.host.equals(current.host, ignoreCase = true)
            }
            // Example with five rungs: a failure at index 1 selects index 2; a failure on DR at
            // index 4 gives 5, which clears the winner and returns to PRIMARY.
            val nextIndex = startIndex + 1
            winnerKey = if (nextIndex >= fresh.size) null else fresh[nextIndex].let { it.tier to it.host }
            // The new winner starts a full sticky window.
            winnerStickySinceMs = clock()
        }
    }

    /**
     * True for hosts the resolver owns: the default, configured primary and DR hosts and
     * every control-plane host. Delegates to the road service when one is wired.
     */
    fun isRewritable(host: String): Boolean {
        roads?.let { return it.isOurHost(host) }
        // HttpUrl.host gives IPv6 literals without brackets and in lowercase, so the input is
        // normalized the same way. Locale.ROOT avoids locale-specific case mapping.
        val normalized = host.trim().removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)
        if (normalized == DEFAULT_PRIMARY_BASE.host ||
            normalized == DEFAULT_DR_BASE.host ||
            normalized == primaryBase.host ||
            normalized == drBase.host
        ) return true
        // Entries are parsed as URLs, so an entry with a port compares by its hostname only.
        return controlPlanes().any {
            planeHostOf(it.host).equals(normalized, ignoreCase = true)
        }
    }

    /**
     * The hostname of a control-plane host entry as parsed by [hostBase], or the trimmed
     * entry itself when it does not parse.
     */
    private fun planeHostOf(raw: String): String =
        hostBase(raw.trim())?.host ?: raw.trim()

    /**
     * The [IpSeedPair] for [candidate] when it is an [DrTier.IP_PIN] candidate carrying an
     * IP pin, else null.
     */
    fun seedFor(candidate: DrCandidate): IpSeedPair? {
        if (candidate.tier != DrTier.IP_PIN) return null
        val pin = candidate.ipPin ?: return null
        return IpSeedPair.ofLiteral(pin, candidate.host)
    }

    /**
     * Build the VPN-subscription download URL `[base]/sub/{uuid}?server=...`, where the
     * server defaults to `auto`.
     */
    fun subscriptionUrl(subUuid: String, server: String? = null): HttpUrl {
        // With a road service, URLs always use the default primary, regardless of the winner or
        // the configured primaryBase.
        val base = if (roads != null) DEFAULT_PRIMARY_BASE else currentBase()
        return base.newBuilder()
            .addPathSegment("sub")
            .addPathSegment(subUuid)
            .addQueryParameter("server", server ?: DEFAULT_SERVER)
            .build()
    }

    /**
     * Build an API URL with the encoded [path].
     */
    fun apiUrl(path: String): HttpUrl {
        // OkHttp requires the encoded path to start with '/'; it replaces any path on the base.
        val base = if (roads != null) DEFAULT_PRIMARY_BASE else currentBase()
        return base.newBuilder()
            .encodedPath(path)
            .build()
    }

    // The caller must hold lock, because this can clear winnerKey.
    private fun effectiveWinnerLocked(
        ladder: List<DrCandidate> = candidates(),
    ): DrCandidate {
        val currentWinner = winnerKey ?: return ladder.first()

        // Expiry is checked before the ladder match. Example: a winner set at 10_000 with a 60_000
        // window is dropped on the first read at 70_000 or later.
        if ((clock() - winnerStickySinceMs) >= reprobeIntervalMs) {
            winnerKey = null
            winnerStickySinceMs = clock()
            return ladder.first()
        }

        val matchedCurrent = ladder.firstOrNull {
            it.tier == currentWinner.first && it.host.equals(currentWinner.second, ignoreCase = true)
        }

        // The winner left the ladder because its plane or pin is gone, so it is dropped and the
        // top rung is used.
        return matchedCurrent ?: ladder.first().also {
            winnerKey = null
        }
    }

    /** The `https://{host}` root, or null when it does not parse. */
    private fun hostBase(host: String): HttpUrl? {
        // Returns null for empty or malformed hosts; callers skip such planes.
        return "https://$host".toHttpUrlOrNull()
    }
}
