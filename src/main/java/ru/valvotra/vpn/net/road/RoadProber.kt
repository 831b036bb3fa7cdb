/*
 * Abstracts probing one road as a suspend call yielding a ProbeResult, with an optional hold job.
 */
package ru.valvotra.vpn.net.road

import kotlinx.coroutines.Job

/** Проба одной дороги. */
interface RoadProber {
    suspend fun probe(road: Road, hold: Job?): ProbeResult
}
