package ru.valvotra.vpn.net.road

import kotlinx.coroutines.Job

/** Проба одной дороги; если задан hold-гейт — сначала ждём его. */
private class ProbeOnceResult(
    private val hold: Job?,
    private val service: RoadService,
    private val road: Road,
) {
    suspend fun run(): ProbeResult {
        // A null hold means no wait; a cancelled gate also lets the probe go on.
        hold?.join()
        return service.prober.probe(road, null)
    }
}
