/*
 * Forwards each incoming state's server list downstream, one emission per state, so equal lists
 * repeat without deduplication.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import ru.valvotra.vpn.data.model.ServerInfo

/** Коллектор списка серверов из [AppUiState]. */
internal class ServersMapCollector(
    private val collector: FlowCollector<List<ServerInfo>>,
) : FlowCollector<AppUiState> {
    override suspend fun emit(value: AppUiState) {
        collector.emit(value.servers)
    }
}
