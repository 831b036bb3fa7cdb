/*
 * Its run method calls repository.trafficGuard.verify(true) and does nothing else.
 */
package ru.valvotra.vpn.data.repository

internal class TrafficVerifyOn(private val repository: VpnRepository) {
    suspend fun run() {
        repository.trafficGuard.verify(true)
    }
}
