package ru.valvotra.vpn.ui.compose.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Global retry signal for failed data loads.
 *
 * A monotonic counter: each bump tells observers of [raised] to re-run their loads.
 */
object NetworkErrorSignal {
    /**
     * StateFlow skips equal values, so a counter makes every raise a distinct emission.
     */
    private val _raised = MutableStateFlow(0)
    val raised: StateFlow<Int> = _raised.asStateFlow()

    /** Bumps the counter to re-fire failed loads app-wide. */
    fun raise() {
        // update retries atomically, so concurrent raises are not lost.
        _raised.update { it + 1 }
    }
}
