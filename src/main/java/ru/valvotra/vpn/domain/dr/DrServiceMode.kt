package ru.valvotra.vpn.domain.dr

/**
 * Mobile-side projection of `X-Valvotra-DR-Mode`.
 *
 * - `NONE` — initial, or the header was missing or carried an unknown value.
 * - `PROXY` — the header carried `proxy`.
 * - `DR` — the header carried `dr`.
 */
enum class DrServiceMode {
    /**
     * Fallback for a missing or unrecognized header value.
     */
    NONE,
    PROXY,
    DR,
}
