/*
 * Turns a flow of tunnel mode strings into a Boolean flow that is true only for "global"; every
 * collect re-collects the source.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class SpecialGlobalFlow(
    private val source: Flow<String>,
) : Flow<Boolean> {
    override suspend fun collect(collector: FlowCollector<Boolean>) {
        source.collect(SpecialGlobalCollector<String>(collector))
    }
}
