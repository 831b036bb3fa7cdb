package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/** Background update check. */
internal suspend fun updateCheck(vpnViewModel: VpnViewModel) {
    // Checks for app updates when one is due.
    vpnViewModel.autoCheckForUpdateIfDue()
}
