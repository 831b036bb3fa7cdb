/*
 * Wraps a flow of UI states. Each collect starts a fresh collection of the source through
 * OnlineServersFilterCollector, which drops non-online or empty states.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Пропускает [AppUiState] только с онлайн-списком серверов. */
private class OnlineServersFilter(
    private val source: Flow<AppUiState>,
) : Flow<AppUiState> {
    override suspend fun collect(collector: FlowCollector<AppUiState>) {
        source.collect(OnlineServersFilterCollector(collector))
    }
}
