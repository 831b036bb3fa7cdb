/*
 * Wraps a ping that has already been started, so a race step can await its result in the same form
 * as the other steps.
 */
package ru.valvotra.vpn.net.road

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred

class DoubtAwaitPing(
    private val ping: Deferred<ProbeResult>,
) : suspend (CoroutineScope) -> ProbeResult {
    override suspend fun invoke(scope: CoroutineScope): ProbeResult = ping.await()
}
