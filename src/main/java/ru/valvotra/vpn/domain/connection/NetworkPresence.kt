package ru.valvotra.vpn.domain.connection

/** Состояние сети устройства. */
enum class NetworkPresence {
    NONE,
    CAPTIVE_PORTAL,
    UNVALIDATED,
    VALIDATED;

    /** Можно ли пытаться подключиться: в любом состоянии, кроме [NONE]. */
    val mayConnect: Boolean get() = this != NONE

    companion object {
        /** Классифицирует срез сети; портал учитывается только при активной сети. */
        fun of(
            hasActiveNetwork: Boolean,
            hasInternet: Boolean,
            validated: Boolean,
            captivePortal: Boolean
        ): NetworkPresence = when {
            !hasActiveNetwork -> NONE
            // Checked before hasInternet, so a portal without internet capability still reports
            // CAPTIVE_PORTAL, and mayConnect stays true.
            captivePortal -> CAPTIVE_PORTAL
            !hasInternet -> NONE
            validated -> VALIDATED
            else -> UNVALIDATED
        }
    }
}
