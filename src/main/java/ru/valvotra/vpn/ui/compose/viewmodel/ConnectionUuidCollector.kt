/*
 * Lets a downstream collector of nullable strings receive AppUiState values by forwarding only
 * each state's connectionUuid, null included.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class ConnectionUuidCollector(
    private val collector: FlowCollector<String?>,
) : FlowCollector<AppUiState> {
    override suspend fun emit(value: AppUiState) {
        val connectionUuid: String? = value.connectionUuid
        // Repeated identical UUIDs are not deduplicated here; each state emission produces one
        // downstream emit.
        return collector.emit(connectionUuid)
    }
}
