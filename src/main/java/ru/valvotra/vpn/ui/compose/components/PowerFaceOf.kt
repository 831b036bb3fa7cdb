@file:JvmName("PowerFaceKt")

package ru.valvotra.vpn.ui.compose.components

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState

/**
 * Выбирает визуальное состояние кнопки по состоянию VPN, ручным операциям
 * (`switching`, `stopping`) и состоянию трафика.
 */
fun powerFaceOf(
    state: VpnState,
    switching: Boolean = false,
    stopping: Boolean = false,
    traffic: TrafficState = TrafficState.OK,
): PowerFace = when {
    // Переключение имеет приоритет над всем остальным.
    switching -> PowerFace.SWITCHING
    // Stopping changes the face only during CONNECTING; stopping while CONNECTED still shows ON
    // when traffic is OK.
    stopping && state == VpnState.CONNECTING -> PowerFace.STOPPING
    // Must precede the next branch, or traffic SWITCHING would fall under "not OK" and show
    // CONNECTING.
    state == VpnState.CONNECTED && traffic == TrafficState.SWITCHING -> PowerFace.SWITCHING
    // Подключено, но трафик не в порядке: показываем как подключение.
    state == VpnState.CONNECTED && traffic != TrafficState.OK -> PowerFace.CONNECTING
    else -> when (state) {
        VpnState.CONNECTED    -> PowerFace.ON
        VpnState.CONNECTING   -> PowerFace.CONNECTING
        VpnState.DISCONNECTED -> PowerFace.OFF
        // ERROR looks like DISCONNECTED. This when has no else, so a new VpnState value must be
        // mapped here.
        VpnState.ERROR        -> PowerFace.OFF
    }
}

/** Горит ли кольцо: при ON, либо при SWITCHING, если VPN подключён. */
fun ringLit(state: VpnState, face: PowerFace): Boolean =
    face == PowerFace.ON ||
        (face == PowerFace.SWITCHING && state == VpnState.CONNECTED)
