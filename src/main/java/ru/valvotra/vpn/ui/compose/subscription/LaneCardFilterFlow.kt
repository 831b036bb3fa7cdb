/*
 * Filters any flow down to its PressInteraction items by collecting the source through
 * LaneCardFilterCollector.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.interaction.PressInteraction
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Поток, оставляющий из исходного только события [PressInteraction].
 */
class LaneCardFilterFlow(
    private val flow: Flow<Any?>,
) : Flow<PressInteraction> {
    override suspend fun collect(collector: FlowCollector<PressInteraction>) {
        // Each collect call collects the source again, and nothing is buffered between collectors.
        flow.collect(LaneCardFilterCollector(collector))
    }
}
