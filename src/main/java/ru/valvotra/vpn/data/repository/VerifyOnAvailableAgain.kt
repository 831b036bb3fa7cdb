/*
 * Same body as verifyOnAvailable: one trafficGuard.verify(false) call and nothing else.
 */
package ru.valvotra.vpn.data.repository

internal suspend fun VpnRepository.verifyOnAvailableAgain() {
    trafficGuard.verify(false)
}
