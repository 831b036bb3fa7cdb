/*
 * Forwards to the view model's keepSeatsFresh, suspending the caller until that call finishes.
 */
package ru.valvotra.vpn.ui.compose.screens

import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel

internal suspend fun keepSubscriptionSeatsFresh(controlViewModel: SubscriptionControlViewModel) {
    controlViewModel.keepSeatsFresh()
}
