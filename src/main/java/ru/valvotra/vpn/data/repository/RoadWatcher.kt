package ru.valvotra.vpn.data.repository

import kotlinx.coroutines.flow.StateFlow
import ru.valvotra.vpn.net.road.Road

// Feeds every road into RoadCollector; never returns.
internal class RoadWatcher(
    private val roads: StateFlow<Road>,
    private val repository: VpnRepository,
) {
    suspend fun run() {
        // StateFlow collection never completes, so run ends only by cancellation.
        roads.collect(RoadCollector(repository))
    }
}
