package ru.valvotra.vpn.data.repository

import kotlinx.coroutines.flow.FlowCollector
import ru.valvotra.vpn.net.road.Road

// Watches the active road and tells the repository its last choice whenever
// a road is set.
internal class RoadCollector(private val repository: VpnRepository) : FlowCollector<Road?> {
    override suspend fun emit(road: Road?) {
        // A null road means none is set, so nothing is reported.
        if (road != null) repository.tellLastChoice()
    }
}
