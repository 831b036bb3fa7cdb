/*
 * Re-requests the profile via refreshMe when the slot counter is positive; otherwise it does
 * nothing.
 */
package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

internal suspend fun slotProfileRefreshCheck(vpnViewModel: VpnViewModel, slotProfileRefresh: androidx.compose.runtime.State<Int>) {
    if (slotProfileRefresh.value > 0) {
        vpnViewModel.refreshMe()
    }
}
