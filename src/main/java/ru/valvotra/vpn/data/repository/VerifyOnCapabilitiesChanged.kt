package ru.valvotra.vpn.data.repository

/**
 * portalRecheck is cleared even when verify throws or the coroutine is cancelled.
 */
internal suspend fun VpnRepository.verifyOnCapabilitiesChanged() {
    try {
        trafficGuard.verify(false)
    } finally {
        // Сбрасываем флаг перепроверки при любом исходе проверки.
        portalRecheck.set(false)
    }
}
