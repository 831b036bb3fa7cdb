/*
 * Writes the line from connectedTrafficLine pairs into the view model only when the flag is true,
 * so (true, null) clears it and (false, null) keeps the old line.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import ru.valvotra.vpn.domain.connection.TrafficLine

/** Коллектор [connectedTrafficLine] в `_trafficLine`. */
private class TrafficLineCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<Pair<Boolean, TrafficLine?>> {
    override suspend fun emit(value: Pair<Boolean, TrafficLine?>) {
        val (connected, traffic) = value
        if (connected) {
            viewModel._trafficLine.value = traffic
        }
    }
}
