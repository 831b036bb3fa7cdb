package ru.valvotra.vpn.updater

/**
 * Throttle for the once-a-day launch auto-check: when the next check is due, and which
 * timestamp a finished check should persist.
 */
object UpdateThrottle {
    /** Re-check at most once per this interval on the launch path. */
    const val CHECK_INTERVAL_MS: Long = 24L * 60L * 60L * 1000L

    /**
     * When a FAILED check stamps the clock: this much earlier than "now", so
     * [isDue] re-admits the next attempt after about 2 hours instead of waiting out the
     * full interval.
     */
    const val FAILED_CHECK_BACKDATE_MS: Long = 22L * 60L * 60L * 1000L

    /** Pure so the throttle is plain JVM-testable. */
    fun isDue(lastCheckTs: Long, now: Long, intervalMs: Long = CHECK_INTERVAL_MS): Boolean =
        now - lastCheckTs > intervalMs

    /**
     * The timestamp a launch check should persist: "now" on success, backdated by
     * [FAILED_CHECK_BACKDATE_MS] on failure.
     */
    fun stampFor(checkSucceeded: Boolean, now: Long): Long =
        if (checkSucceeded) now else now - FAILED_CHECK_BACKDATE_MS
}
