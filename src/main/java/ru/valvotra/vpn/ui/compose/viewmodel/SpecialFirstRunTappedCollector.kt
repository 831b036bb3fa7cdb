package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each UI state to its firstRunTapped flag.
 */
class SpecialFirstRunTappedCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Every state is forwarded, so repeated equal flags are not filtered out.
        downstream.emit((value as AppUiState).firstRunTapped)
    }
}
