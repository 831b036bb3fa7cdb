/*
 * Rebuilds the pending feed from each outbox list, adding entries still being saved, then
 * re-checks whether the Telegram fallback should be offered.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.valvotra.vpn.chat.OutboxEntry

internal class OutboxFeedCollector(
    private val viewModel: SupportViewModel,
) : FlowCollector<List<OutboxEntry>> {
    override suspend fun emit(value: List<OutboxEntry>) {
        viewModel._state.update { it.copy(pending = viewModel.pendingFeed(value)) }
        viewModel.refreshTelegram()
    }
}
