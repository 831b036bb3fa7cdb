/*
 * Wraps a downstream collector and forwards only PressInteraction values to it, dropping every
 * other value.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.FlowCollector

/**
 * Передаёт дальше только события [PressInteraction].
 */
class LaneCardFilterCollector(
    private val collector: FlowCollector<PressInteraction>,
) : FlowCollector<Any?> {
    override suspend fun emit(value: Any?) {
        // Null and any other type fail this check and are silently skipped.
        if (value is PressInteraction) {
            collector.emit(value)
        }
    }
}
