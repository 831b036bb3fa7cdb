package ru.valvotra.vpn.net.road

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * Suspends for the race's mirror delay, as a step in the same form as the probe steps.
 */
class MirrorGateDelay(
    private val params: RaceParams,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A zero or negative delay returns at once.
        delay(params.mirrorDelayMs)
    }
}
