package ru.valvotra.vpn.ui.compose

import kotlinx.coroutines.flow.FlowCollector
import ru.valvotra.vpn.ui.compose.viewmodel.AppUiState

class ExpiresAtCollector(private val collector: FlowCollector<String?>) : FlowCollector<AppUiState> {
    // Shared subscriptions have no own expiry date to show
    override suspend fun emit(value: AppUiState) {
        // Null when there is no subscription, when it is shared, or when expiresAt is null.
        collector.emit(value.subscription?.takeIf { !it.isShared }?.expiresAt)
    }
}
