package ru.valvotra.vpn.ui.compose

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.viewmodel.AppUiState

/**
 * Every collect call starts a new upstream collection through its own wrapping collector.
 */
class MappedSubscriptionFlow(
    private val upstream: Flow<AppUiState>
) : Flow<SubscriptionInfo?> {

    // Each upstream value is mapped to a SubscriptionInfo by the wrapping collector
    override suspend fun collect(collector: FlowCollector<SubscriptionInfo?>) {
        upstream.collect(SubscriptionCollector(collector))
    }
}
