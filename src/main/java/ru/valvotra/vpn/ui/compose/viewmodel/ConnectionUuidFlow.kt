package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// Maps each UI state emission to its connection UUID.
class ConnectionUuidFlow(
    private val flow: Flow<AppUiState>,
) : Flow<String?> {
    /**
     * Each collect call collects the upstream state flow again; nothing is shared.
     */
    override suspend fun collect(collector: FlowCollector<String?>) {
        return flow.collect(ConnectionUuidCollector(collector))
    }
}
