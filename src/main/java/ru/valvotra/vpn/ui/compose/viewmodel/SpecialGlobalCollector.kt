package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps each tunnel mode string to whether it equals "global".
 */
class SpecialGlobalCollector<T>(
    private val downstream: FlowCollector<Boolean>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        // Match is exact and case-sensitive; a non-String value throws ClassCastException.
        downstream.emit((value as String) == "global")
    }
}
