package ru.valvotra.vpn.domain.dr

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.getAndUpdate

/**
 * App-singleton projection of the most recent `X-Valvotra-DR-Mode` header the
 * client has observed; it is updated by [DrModeHeaderInterceptor].
 *
 * **State semantics:**
 *  - `NONE` — initial, or the last observed value was missing or unknown.
 *  - `PROXY` — the last observed value was `proxy`.
 *  - `DR` — the last observed value was `dr`; [historyStaleUntil] then carries the
 *    `history_stale_until` header.
 *
 * **Live-again signal:** [liveAgain] emits whenever the mode transitions out of
 * `DR` (DR → PROXY/NONE).
 */
@Singleton
class DrModeHeaderState @Inject constructor() {

    private val _mode = MutableStateFlow(DrServiceMode.NONE)
    val mode: StateFlow<DrServiceMode> = _mode.asStateFlow()

    private val _historyStaleUntil = MutableStateFlow<String?>(null)
    val historyStaleUntil: StateFlow<String?> = _historyStaleUntil.asStateFlow()

    /**
     * There is no replay, so a collector that subscribes later misses past signals, and emissions
     * with no collector are lost. The one-slot DROP_OLDEST buffer lets tryEmit always succeed
     * without suspending.
     */
    private val _liveAgain = MutableSharedFlow<Unit>(
        replay = 0,
        extraBufferCapacity = 1,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )
    val liveAgain: SharedFlow<Unit> = _liveAgain.asSharedFlow()

    fun set(mode: DrServiceMode, historyStaleUntil: String?) {
        // The swap is atomic, so when several callers race, only one sees the DR exit and the
        // signal fires once.
        val previous = _mode.getAndUpdate { mode }
        _historyStaleUntil.value = historyStaleUntil
        if (previous == DrServiceMode.DR && mode != DrServiceMode.DR) {
            _liveAgain.tryEmit(Unit)
        }
    }

}
