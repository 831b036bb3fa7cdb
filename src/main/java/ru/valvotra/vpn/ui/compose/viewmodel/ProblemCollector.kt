/*
 * Shows the words of each non-null outbox problem as the support screen's error; a null emission
 * leaves any current error in place.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import ru.valvotra.vpn.chat.OutboxProblem

internal class ProblemCollector(
    private val viewModel: SupportViewModel,
) : FlowCollector<OutboxProblem?> {
    override suspend fun emit(value: OutboxProblem?) {
        if (value != null) viewModel._state.update { it.copy(error = value.words) }
    }
}
