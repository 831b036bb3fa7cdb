/*
 * Bumps the view model's network error trigger each time the offline flag arrives as true; false
 * does nothing.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор флага оффлайна под VPN. */
private class OfflineErrorCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(isOffline: Boolean) {
        if (isOffline) {
            viewModel._networkErrorTrigger.value += 1
        }
    }
}
