/*
 * Turns a flow of UI states into a Boolean flow of each state's firstRunTapped flag; every collect
 * wraps the downstream collector around a fresh collection of the source.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialFirstRunTappedFlow(
    private val source: Flow<AppUiState>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SpecialFirstRunTappedCollector<AppUiState>(collector))
    }
}
