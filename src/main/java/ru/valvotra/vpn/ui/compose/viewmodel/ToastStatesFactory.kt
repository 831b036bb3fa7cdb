/*
 * Groups the VPN state, traffic state and the switching and stopping flags into one ToastStates
 * for ToastStageResolver.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState

class ToastStatesFactory {
    fun build(
        state: VpnState,
        traffic: TrafficState,
        switching: Boolean,
        stopping: Boolean,
    ) = ToastStates(state, traffic, switching, stopping)
}
