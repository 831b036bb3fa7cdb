/*
 * Hands every emitted server list, as it is, to the view model's snapshot store to be recorded as
 * the online list.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import ru.valvotra.vpn.data.model.ServerInfo

/** Коллектор онлайн-списка серверов. */
private class OnlineServersCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<List<ServerInfo>> {
    override suspend fun emit(servers: List<ServerInfo>) {
        viewModel.serverSnapshotStore.recordOnlineList(servers)
    }
}
