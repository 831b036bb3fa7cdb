package ru.valvotra.vpn.bootstrap

import kotlin.random.Random

/**
 * Seed health scoring. Candidates are preferred by (a) backoff eligibility,
 * (b) consecutive-failure count, (c) recency of last success. Per-seed state
 * is a consecutive-failure count and an exponential backoff with jitter; one
 * success resets the seed.
 *
 * Process-lifetime only (in-memory).
 *
 * The clock and RNG are injectable (`now` in ms, `random`).
 */
class HealthScore(
    private val baseBackoffMs: Long = BootstrapTuning.FAILURE_BACKOFF_MS,
    private val jitterFraction: Double = BootstrapTuning.BACKOFF_JITTER_FRACTION,
    private val maxConsecutiveForBackoff: Int = 6, // 30s * 2^5 ≈ 16 min cap
    private val now: () -> Long = { System.currentTimeMillis() },
    private val random: Random = Random.Default,
) {
    private data class State(
        val consecutiveFailures: Int = 0,
        val skipUntilMs: Long = 0L,
        val lastSuccessMs: Long = 0L,
    )

    private val lock = Any()
    private val states = HashMap<String, State>()

    fun recordSuccess(key: String) {
        synchronized(lock) { states[key] = State(lastSuccessMs = now()) }
    }

    fun recordFailure(key: String) {
        synchronized(lock) {
            val previous = states[key] ?: State()
            val streak = previous.consecutiveFailures + 1
            val backoff = jitteredBackoff(streak)
            states[key] =
                previous.copy(consecutiveFailures = streak, skipUntilMs = now() + backoff)
        }
    }

    fun isInBackoff(key: String): Boolean = synchronized(lock) {
        val s = states[key] ?: return@synchronized false
        now() < s.skipUntilMs
    }

    /**
     * Order candidates so the healthiest come first:
     * non-backed-off before backed-off, fewer consecutive failures before more,
     * more recent success before older. `keyOf` projects a candidate to its
     * stable identity for stat lookup. Stable sort preserves the input order
     * within ties.
     */
    fun <T> order(candidates: List<T>, keyOf: (T) -> String): List<T> = synchronized(lock) {
        candidates.sortedWith(
            compareBy(
                { isInBackoff(keyOf(it)) },
                { states[keyOf(it)]?.consecutiveFailures ?: 0 },
                { -(states[keyOf(it)]?.lastSuccessMs ?: 0L) },
            ),
        )
    }

    private fun jitteredBackoff(streak: Int): Long {
        val capped = minOf(streak, maxConsecutiveForBackoff)
        // The shift is clamped to >= 0, so a non-positive cap collapses to the
        // base backoff.
        val base = baseBackoffMs * (1L shl ((capped - 1).coerceAtLeast(0)))
        val jitter = (base * jitterFraction).toLong()
        if (jitter <= 0L) return base
        val delta = random.nextLong(-jitter, jitter + 1)
        return (base + delta).coerceAtLeast(0L)
    }
}
