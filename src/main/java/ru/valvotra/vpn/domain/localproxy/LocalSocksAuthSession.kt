package ru.valvotra.vpn.domain.localproxy

/** Holds the local SOCKS credentials recorded for the current session. */
internal object LocalSocksAuthSession {
    /**
     * Volatile so a pair recorded on one thread is visible to readers on other threads without a
     * lock.
     */
    @Volatile
    var credsForSession: LocalSocksCredentials? = null
        private set

    /** Record the current session's creds (both halves, or null). */
    fun record(creds: LocalSocksCredentials?) {
        credsForSession = creds
    }
}
