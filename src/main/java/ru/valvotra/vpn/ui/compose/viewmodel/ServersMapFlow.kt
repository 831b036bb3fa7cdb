/*
 * Maps a flow of UI states to their server lists. Each collect starts a new collection of the
 * source and routes every state through ServersMapCollector.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

import ru.valvotra.vpn.data.model.ServerInfo

/** Отображает [AppUiState] в список серверов (обёртка над [AppUiState.servers]). */
private class ServersMapFlow(
    private val source: Flow<AppUiState>,
) : Flow<List<ServerInfo>> {
    override suspend fun collect(collector: FlowCollector<List<ServerInfo>>) {
        source.collect(ServersMapCollector(collector))
    }
}
