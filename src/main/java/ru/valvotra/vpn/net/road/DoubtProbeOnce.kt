/*
 * Runs one probe of a fixed road as a race step, passing 15000 where ProbeRaceStarter passes
 * params.probeTimeoutMs.
 */
package ru.valvotra.vpn.net.road

import kotlinx.coroutines.CoroutineScope

class DoubtProbeOnce(
    private val service: RoadService,
    private val road: Road,
) : suspend (CoroutineScope) -> ProbeResult {
    override suspend fun invoke(scope: CoroutineScope): ProbeResult =
        service.probeOnce(road, 15000L, null, false)
}
