/*
 * For every emitted Unit, calls repository.trafficGuard.verify with the arguments false and true.
 */
package ru.valvotra.vpn.data.repository

import kotlinx.coroutines.flow.FlowCollector

internal class ScreenOnVerifier(private val repository: VpnRepository) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        repository.trafficGuard.verify(false, true)
    }
}
