/*
 * Passes non-null live /me answers to onLiveMe only when their seq exceeds bornSeq, so an answer
 * present at creation is skipped.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import ru.valvotra.vpn.data.repository.LiveMe

internal class LiveMeCollector(
    private val viewModel: SubscriptionControlViewModel,
) : FlowCollector<LiveMe?> {
    override suspend fun emit(value: LiveMe?) {
        if (value != null && value.seq > viewModel.bornSeq) { viewModel.onLiveMe(value.me) }
    }
}
