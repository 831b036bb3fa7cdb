/*
 * Forwards each emitted profile string to the view model's repository through onProfileKnown, one
 * call per emission.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

class ProfileKnownCollector(
    private val model: VpnViewModel,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        model.vpnRepository.onProfileKnown(value)
    }
}
