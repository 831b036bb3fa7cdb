package ru.valvotra.vpn.domain.connection

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * The core's **incarnation counter**, plus whether this incarnation is currently alive.
 *
 * **Monotonic is load-bearing.** Every up and every down bumps [Core.cycles], so a consumer can tell
 * that the core was restarted even if the state flow conflated the down and the up into one value.
 */
object CoreCycles {
    /**
     * Starts at cycle 0 with the core down.
     */
    private val state = MutableStateFlow(Core(0, false))

    /** The current incarnation and whether it is up. */
    val core = state.asStateFlow()

    /** Marks the core as down, starting a new cycle. */
    fun down() = state.update { Core(it.cycles + 1, false) }

    /** Marks the core as up, starting a new cycle. */
    fun up() = state.update { Core(it.cycles + 1, true) }

    /**
     * cycles counts both transitions, so from 0 an up then a down gives 2. Compare cycles to
     * detect a restart, not up.
     */
    data class Core(val cycles: Long, val up: Boolean)
}
