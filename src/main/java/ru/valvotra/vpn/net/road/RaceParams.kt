package ru.valvotra.vpn.net.road

/** Таймы гонки в мс. */
data class RaceParams(
    val staggerMs: Long,
    val probeTimeoutMs: Long,
    val maxParallel: Int,
    val memoryTtlMs: Long,
    val mirrorDelayMs: Long,
)
