/*
 * Runs side effects on VPN state changes. Reaching CONNECTED starts traffic polling, records the
 * last concrete server, triggers banners, and runs the post-connect and subscription checks.
 * DISCONNECTED or ERROR stop polling.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.flow.FlowCollector

import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.V2RayServiceManager
import ru.valvotra.vpn.offline.LastConcreteServerPolicy

/** Коллектор подписки на [vpnState]. */
internal class VpnStateCollector(
    private val viewModel: VpnViewModel,
) : FlowCollector<VpnState> {
    override suspend fun emit(state: VpnState) {
        when (state) {
            VpnState.CONNECTED -> {
                viewModel.vpnRepository.startTrafficPolling()
                val connectLabel = V2RayServiceManager.runningServerName
                // The running server label is matched against the current servers, and a null
                // match records nothing.
                LastConcreteServerPolicy.fromConnectLabel(
                    connectLabel,
                    viewModel.appState.value.servers,
                )?.let(viewModel.serverSnapshotStore::recordLastConcrete)
                viewModel._promoBannerTrigger.value += 1
                viewModel.refreshBannersIfStale()
                // The post-connect call runs only when the state holds a connection UUID, passing
                // the stored selected server code with it.
                viewModel.appState.value.connectionUuid?.let { uuid ->
                    viewModel.vpnRepository.afterConnected(uuid, MmkvManager.getSelectedServerCode())
                }
                viewModel.checkSubscriptionInBackground()
            }
            VpnState.DISCONNECTED, VpnState.ERROR -> {
                viewModel.vpnRepository.stopTrafficPolling()
            }
            // CONNECTING leaves polling as it is.
            VpnState.CONNECTING -> { }
        }
    }
}
