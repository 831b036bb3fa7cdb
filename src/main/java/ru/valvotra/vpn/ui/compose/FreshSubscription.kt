/*
 * Activity extension that returns freshSubscription's result for the view model, passing a null
 * result through unchanged.
 */
package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

suspend fun ComposeMainActivity.loadFreshSubscription(vpnViewModel: VpnViewModel): SubscriptionInfo? =
    freshSubscription(vpnViewModel)
