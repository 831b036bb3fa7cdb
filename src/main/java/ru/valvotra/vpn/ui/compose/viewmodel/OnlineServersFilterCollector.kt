/*
 * Forwards a state downstream only when its servers are marked online and the list is non-empty;
 * an online but empty list is dropped.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Нисходящий коллектор фильтра онлайн-серверов. */
internal class OnlineServersFilterCollector(
    private val collector: FlowCollector<AppUiState>,
) : FlowCollector<AppUiState> {
    override suspend fun emit(value: AppUiState) {
        if (value.serversAreOnline && value.servers.isNotEmpty()) {
            collector.emit(value)
        }
    }
}
