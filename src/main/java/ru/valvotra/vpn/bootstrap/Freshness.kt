package ru.valvotra.vpn.bootstrap

/**
 * Manifest freshness: fresh, stale, or hard-expired.
 */
enum class Freshness {
    FRESH,
    STALE,
    HARD_EXPIRED,
}
