/*
 * Reloads payment methods, then payment history, through the view model only while
 * showPaymentsState is true; otherwise does nothing.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.MutableState
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel

fun refreshPaymentsIfShown(subscriptionControlViewModel: SubscriptionControlViewModel, showPaymentsState: MutableState<Boolean>) {
    if (showPaymentsState.value) {
        subscriptionControlViewModel.loadMethods()
        subscriptionControlViewModel.loadHistory()
    }
}
