/*
 * Emits each source state's expiresAt through ExpiresAtCollector, null for missing or shared
 * subscriptions; each collect re-collects source.
 */
package ru.valvotra.vpn.ui.compose

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.valvotra.vpn.ui.compose.viewmodel.AppUiState

class ExpiresAtFlow(private val source: Flow<AppUiState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        source.collect(ExpiresAtCollector(collector))
    }
}
