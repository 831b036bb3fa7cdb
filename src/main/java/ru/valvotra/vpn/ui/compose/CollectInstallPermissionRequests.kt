/*
 * Collects install-permission requests and passes each to a collector that opens the
 * unknown-sources settings screen.
 */
package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

internal suspend fun collectInstallPermissionRequests(vpnViewModel: VpnViewModel, activity: ComposeMainActivity) {
    vpnViewModel.installPermissionRequest.collect(UnknownSourcesPermissionCollector(activity))
}
