/*
 * Logs each TrafficState at info level with the running server's code, or a dash when
 * switcher.running() returns null.
 */
package ru.valvotra.vpn.data.repository

import android.util.Log
import kotlinx.coroutines.flow.FlowCollector
import ru.valvotra.vpn.domain.connection.TrafficState

internal class TrafficLogger(private val repository: VpnRepository) : FlowCollector<TrafficState> {
    override suspend fun emit(state: TrafficState) {
        Log.i("VpnRepository", "traffic: $state server=${repository.switcher.running()?.code ?: "-"}")
    }
}
