package ru.valvotra.vpn.net.road

/** Проба одной дороги. */
interface RoadProber {
    /**
     * This suspends, so it must be called from a coroutine.
     */
    suspend fun probe(road: Road): ProbeResult
}
