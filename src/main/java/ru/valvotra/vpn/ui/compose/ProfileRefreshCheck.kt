/*
 * Calls refreshMe only when the refresh counter is above zero; zero or negative skips it.
 */
package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

internal suspend fun profileRefreshCheck(vpnViewModel: VpnViewModel, profileRefresh: androidx.compose.runtime.State<Int>) {
    if (profileRefresh.value > 0) {
        vpnViewModel.refreshMe()
    }
}
