/*
 * Immutable value pairing a per-app mode with in-tunnel apps, hard-bypass entries and a strip
 * flag.
 */
package ru.valvotra.vpn.domain.perapp

data class TunnelPlan(
    val mode: PerAppMode,
    val inTunApps: Set<String>,
    val stripRuDirect: Boolean,
    val hardBypass: Set<String>,
)
