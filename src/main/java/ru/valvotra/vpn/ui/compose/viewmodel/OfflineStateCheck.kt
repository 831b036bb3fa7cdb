package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState

/** Флаг для [combine]: подключены, а трафик в оффлайн-состоянии. */
internal fun offlineStateCheck(
    vpnState: VpnState,
    trafficState: TrafficState,
): Boolean =
    vpnState == VpnState.CONNECTED &&
        (
            trafficState == TrafficState.ALL_DEAD ||
                trafficState == TrafficState.PORTAL ||
                trafficState == TrafficState.OFFLINE
        )
