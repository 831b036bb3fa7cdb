/*
 * Runs one probe of its road with the race's probe timeout and an optional hold job, then posts
 * the road paired with its result to the shared results channel.
 */
package ru.valvotra.vpn.net.road

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel

class ProbeRaceStarter(
	private val results: Channel<Pair<Road, ProbeResult>>,
	private val road: Road,
	private val service: RoadService,
	private val params: RaceParams,
	private val hold: Job?,
) : suspend (CoroutineScope) -> Unit {

	override suspend fun invoke(scope: CoroutineScope) {
		val result = service.probeOnce(
			road,
			params.probeTimeoutMs,
			hold,
		)
		// trySend never suspends: if the channel is full or closed, the pair is dropped and the
		// failure is ignored.
		results.trySend(road to result)
	}
}
