/*
 * Handles a boolean dead-end signal. On true, unless a subscription-over value is set, it bumps
 * the network error trigger and may replace the traffic line with dead-end text.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import ru.valvotra.vpn.domain.connection.TrafficWords
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive

/** Коллектор мёртвого направления: триггер ошибки и строка трафика. */
private class DeadEndCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) return
        if (viewModel._subscriptionOver.value != null) return
        viewModel._networkErrorTrigger.value += 1
        val appState = viewModel._appState.value as AppUiState
        val sub = appState.subscription
        // A missing subscription is not ended; only a present, inactive one counts.
        val subEnded = sub != null && !isSubscriptionEffectivelyActive(sub)
        val line = TrafficWords.deadEndLine(subEnded) { viewModel.subscriptionLine() } ?: return
        // Both conditions are checked again after the lookup, which may suspend while they change.
        if (viewModel.vpnRepository.deadEnd.value && viewModel._subscriptionOver.value == null) {
            viewModel._trafficLine.value = line
        }
    }
}
