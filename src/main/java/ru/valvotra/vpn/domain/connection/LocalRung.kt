/*
 * Lists the rung values that LocalCandidate and Prepared.Local carry alongside a profile code.
 */
package ru.valvotra.vpn.domain.connection

/** Ступень локального кандидата. */
enum class LocalRung {
    TARGET,
    AUTO_ORDER,
    LEGACY,
    UNCONFIRMED,
    EXPIRED,
    SYNTH,
    INSTEAD,
}
