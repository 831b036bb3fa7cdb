package ru.valvotra.vpn.domain.connection

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

// Stall pulses from the tunnel to the exit guard.
object TrafficSignals {
    // DROP_OLDEST + tryEmit: the emitter never blocks, a busy collector still sees the pulse.
    private val _stalls = MutableSharedFlow<Unit>(replay = 0, extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val stalls: SharedFlow<Unit> = _stalls.asSharedFlow()
    /**
     * With replay 0, a pulse sent with no collector is lost, and a burst collapses into one
     * buffered pulse.
     */
    fun stall() { _stalls.tryEmit(Unit) }
}
