/*
 * Watches a Boolean stream and calls forgetFirstRunTap on the view model each time false arrives;
 * true values are ignored.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class FirstRunCollector(
    private val model: VpnViewModel,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        if (!value) model.forgetFirstRunTap()
    }
}
