/*
 * Forwards each app state to a downstream collector as its subscription alone, so it can back a
 * flow of nullable subscription values.
 */
package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.data.model.SubscriptionInfo

/**
 * Collector mapping AppUiState to SubscriptionInfo.
 */
internal class SubscriptionCollector(private val collector: kotlinx.coroutines.flow.FlowCollector<SubscriptionInfo?>) : kotlinx.coroutines.flow.FlowCollector<ru.valvotra.vpn.ui.compose.viewmodel.AppUiState> {
    override suspend fun emit(value: ru.valvotra.vpn.ui.compose.viewmodel.AppUiState) {
        collector.emit(value.subscription)
    }
}
