/*
 * Holds one set of tuning values decoded by kotlinx.serialization, mapping snake_case JSON keys
 * onto camelCase properties.
 */
package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Numeric fields stay null when their key is absent, so a missing value differs from zero; disable
 * defaults to empty and disableRolloutPct to 100.
 */
@Serializable
data class TacticsEntry(
    @SerialName("stagger_ms") val staggerMs: Long? = null,
    @SerialName("probe_timeout_ms") val probeTimeoutMs: Long? = null,
    @SerialName("max_parallel") val maxParallel: Int? = null,
    @SerialName("memory_ttl_h") val memoryTtlH: Int? = null,
    @SerialName("upgrade_probe_min") val upgradeProbeMin: Int? = null,
    @SerialName("d_delay_ms") val dDelayMs: Long? = null,
    val disable: List<String> = emptyList(),
    @SerialName("disable_rollout_pct") val disableRolloutPct: Int = 100
)
