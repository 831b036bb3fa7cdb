/*
 * Its run method calls repository.trafficGuard.verify(false) and does nothing else.
 */
package ru.valvotra.vpn.data.repository

internal class TrafficVerifyOff(private val repository: VpnRepository) {
    suspend fun run() {
        repository.trafficGuard.verify(false)
    }
}
