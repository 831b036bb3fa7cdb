/*
 * Turns the VPN state and the latest traffic line into a connected flag plus that line. A non-null
 * traffic line counts as connected whatever the state is.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficLine

/** Пара для [combine]: ([VpnState.CONNECTED]) и последняя строка трафика. */
internal fun connectedTrafficLine(
    state: VpnState,
    traffic: TrafficLine?,
): Pair<Boolean, TrafficLine?> =
    when {
        traffic != null -> true to traffic
        state == VpnState.CONNECTED -> true to null
        else -> false to null
    }
