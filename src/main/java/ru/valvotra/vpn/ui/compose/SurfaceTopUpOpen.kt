/*
 * Tells the top-up view model that the top-up surface is open exactly when topUpSeats holds a
 * value.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.MutableState
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel

internal fun surfaceTopUpOpen(slotTopUpViewModel: SlotTopUpViewModel, topUpSeats: MutableState<SeatsView?>) {
    slotTopUpViewModel.surfaceOpen(topUpSeats.value != null)
}
