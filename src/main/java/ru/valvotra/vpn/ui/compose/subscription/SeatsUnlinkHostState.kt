package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.geometry.Offset

/** Состояние поповера отвязки места, общее для всего списка. */
class SeatsUnlinkHostState {
    /** Текущий запрос на отвязку; null — поповер закрыт. */
    var spec: SeatUnlinkPrompt? by mutableStateOf(null)

    /** Позиция слоя поповера. */
    var layerAt: Offset by mutableStateOf(Offset.Zero)
}
