package ru.valvotra.vpn.bootstrap

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.valvotra.vpn.net.road.Road
import ru.valvotra.vpn.net.road.RoadKind

/**
 * Orders the signed mirror URLs; the queue merely remembers bad news for a mirror:
 * repeated connect failures push it to the back.
 * [order] only PERMUTES the list it is given, it never prepends, synthesizes
 * or drops a candidate.
 */
class MirrorQueue {
    /**
     * Keyed by host, so callers should pass hostKey(url) to recordConnectFailure for strikes to
     * line up with order().
     */
    private val connectStrikes = HashMap<String, Int>()

    @Synchronized
    fun recordConnectFailure(host: String) {
        // Strikes only grow; nothing in this class resets them, so a demoted host stays demoted
        // for the life of the instance.
        connectStrikes[host] = (connectStrikes[host] ?: 0) + 1
    }

    /**
     * Healthy entries matching [first] come first, then the other healthy entries, then the
     * strike-demoted ones; signed order is kept within each group. Never dedups or filters.
     */
    @Synchronized
    fun order(signedUrls: List<String>, first: (String) -> Boolean = { false }): List<String> {
        // Demotion is per host, so every URL on a struck host moves to the back together.
        val (demoted, active) = signedUrls.partition { isDemoted(it) }
        val (fresh, stale) = active.partition(first)
        return fresh + stale + demoted
    }

    private fun isDemoted(url: String): Boolean =
        (connectStrikes[hostKey(url)] ?: 0) >= CONNECT_FAILURE_DEMOTION_THRESHOLD

    companion object {
        /** Connect failures after which a host is demoted. */
        const val CONNECT_FAILURE_DEMOTION_THRESHOLD = 2

        /**
         * An unparseable URL is keyed by its raw string.
         */
        fun hostKey(url: String): String = url.toHttpUrlOrNull()?.host ?: url

        /**
         * Whether [road] dials the entry [url] as-is: the road's kind must be dialed as-is,
         * its host must equal the URL's host (case-insensitive) and the URL's port must equal
         * the road's port, 443 when the road has none.
         */
        fun ridesRoad(url: String, road: Road?): Boolean {
            road ?: return false
            if (road.kind !in DIALED_AS_IS) return false
            val httpUrl = url.toHttpUrlOrNull() ?: return false
            // OkHttp fills in the scheme's default port, so an https URL without a port gives 443
            // and matches a road whose port is null.
            return httpUrl.host.equals(road.host, ignoreCase = true) &&
                httpUrl.port == (road.port ?: HTTPS_PORT)
        }

        /** Road kinds that dial the captured host:port directly. */
        private val DIALED_AS_IS = setOf(RoadKind.N, RoadKind.I, RoadKind.D)
        private const val HTTPS_PORT = 443
    }
}
