/*
 * Maps the connection flows onto a toast stage by forwarding them to ConnectionToast.stageOf under
 * that function's parameter names; the nullable stage comes straight from it.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState
import ru.valvotra.vpn.ui.compose.components.ConnectionToast

/** Stage of the connection toast, derived from the connection flows by [ConnectionToast.stageOf]. */
object ConnectionToastEngine {

    /** The slice of [AppUiState] the toast depends on. */
    data class UiState(val currentServer: String?, val autoSelecting: Boolean)

    /**
     * switchingTo feeds the waiting argument, dialingTo feeds dialing, isDisconnecting feeds
     * stopping, and waitedOutServers counts only as present or absent, so any non-null string sets
     * waitedOut.
     */
    fun derive(
        vpnState: VpnState,
        traffic: TrafficState,
        isDisconnecting: Boolean,
        switching: Boolean,
        switchingTo: String?,
        dialingTo: String?,
        rotatingTo: String?,
        waitedOutServers: String?,
        uiState: UiState,
        now: Long,
        lastConnectVia: String?,
    ): ConnectionToast.Stage? = ConnectionToast.stageOf(
        state = vpnState,
        traffic = traffic,
        switching = switching,
        dialing = dialingTo,
        waiting = switchingTo,
        rotatingTo = rotatingTo,
        stopping = isDisconnecting,
        waitedOut = waitedOutServers != null,
    )
}
