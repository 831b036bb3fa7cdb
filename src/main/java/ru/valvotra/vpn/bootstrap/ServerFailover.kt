/*
 * Orders servers for connection attempts. Entries are sorted by weight, passed through the health
 * scorer keyed by code, and then the last server reported as working is moved to the front if it
 * is present and not backed off. reportSuccess and reportFailure update both this sticky choice
 * and the scorer.
 */
package ru.valvotra.vpn.bootstrap

class ServerFailover(
    private val health: HealthScore = HealthScore(),
) {
    @Volatile
    private var lastGood: String? = null

    fun order(servers: List<ServerEntry>): List<ServerEntry> {
        if (servers.isEmpty()) return emptyList()
        val byWeight = servers.sortedByDescending { it.weight }
        val scored = health.order(byWeight) { it.code }
        val sticky = lastGood ?: return scored
        if (health.isInBackoff(sticky)) return scored
        // The last server that worked goes first unless it is currently backed off.
        val stickyEntry = scored.firstOrNull { it.code == sticky } ?: return scored
        return listOf(stickyEntry) + scored.filter { it.code != sticky }
    }

    fun next(servers: List<ServerEntry>): ServerEntry? = order(servers).firstOrNull()

    fun reportSuccess(code: String) {
        lastGood = code
        health.recordSuccess(code)
    }

    fun reportFailure(code: String) {
        // Only a failure of the sticky server itself clears it.
        if (lastGood == code) lastGood = null
        health.recordFailure(code)
    }

    fun stickyServer(): String? = lastGood
}
