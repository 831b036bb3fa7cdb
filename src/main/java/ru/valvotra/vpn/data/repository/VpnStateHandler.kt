package ru.valvotra.vpn.data.repository

import kotlinx.coroutines.launch
import ru.valvotra.vpn.domain.connection.TrafficGuard
import ru.valvotra.vpn.handler.MmkvManager

// Lifecycle hook for VPN state transitions: any state other than connected
// idles the TrafficGuard; connected finishes the dead-end round, resumes the
// selected server, runs a traffic verify and arms the periodic one.
internal class VpnStateHandler(private val repository: VpnRepository) {

    suspend fun handle(state: VpnState) {
        if (state != VpnState.CONNECTED) {
            repository.trafficGuard.idle()
            return
        }
        repository.deadEndOver()
        // Falls back to "auto" when no server code is stored.
        repository.switcher.resume(MmkvManager.getSelectedServerCode() ?: "auto")
        // Launched on the repository scope, so handle does not wait for this verify.
        repository.scope.launch { repository.trafficGuard.verify(true) }
        TrafficGuard.periodic(repository.screenOn, TrafficGuard.PERIOD_MS) {
            repository.scope.launch { repository.trafficGuard.verify(false) }
        }
    }
}
