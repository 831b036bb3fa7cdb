/*
 * Runs the traffic guard check, passing false, for the available-network path.
 */
package ru.valvotra.vpn.data.repository

internal suspend fun VpnRepository.verifyOnAvailable() {
    trafficGuard.verify(false)
}
