package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficState

/** Состояния туннеля и трафика для выбора тоста. */
data class ToastStates(
    val state: VpnState,
    val traffic: TrafficState,
    val switching: Boolean,
    val stopping: Boolean,
)
