/*
 * Counts every emitted value as one network error by bumping the view model's trigger; the value
 * itself is ignored.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/** Коллектор сбоя сети: инкремент счётчика. */
private class NetworkErrorCounter(
    private val viewModel: VpnViewModel,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        viewModel._networkErrorTrigger.value += 1
    }
}
