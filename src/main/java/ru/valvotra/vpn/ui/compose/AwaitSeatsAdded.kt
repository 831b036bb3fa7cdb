/*
 * Refreshes a seats-added success window that is already shown, once with the fresh subscription
 * and once more if the payment method turns up later. The method lookup runs as an async child of
 * the receiver scope, so it overlaps with loading the subscription.
 */
package ru.valvotra.vpn.ui.compose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.components.SuccessWindowState
import ru.valvotra.vpn.ui.compose.subscription.seatsAddedSuccess
import ru.valvotra.vpn.ui.compose.viewmodel.SeatsPaid
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Заменяет показанное окно успеха на версию со свежей подпиской. Если способ оплаты ещё
 * неизвестен, параллельно запрашивает его и, получив, обновляет окно ещё раз.
 */
internal suspend fun CoroutineScope.awaitSeatsAdded(
    paid: SeatsPaid,
    activity: ComposeMainActivity,
    vpnViewModel: VpnViewModel,
    successWindow: SuccessWindowState,
    shown: SuccessModalData.SeatsAdded,
    knownExpiry: String?,
    slotTopUpViewModel: SlotTopUpViewModel,
) {
    val paymentId = paid.paymentId
    // The lookup runs only when there is a payment id and the paid data has no method yet.
    // Otherwise asked stays null.
    val asked = if (paymentId != null && paid.paidWith == null) {
        async { askPaymentMethod(slotTopUpViewModel, paymentId) }
    } else {
        null
    }

    val current = activity.freshSubscription(vpnViewModel)
    successWindow.swap(
        shown,
        seatsAddedSuccess(paid, current, knownExpiry, settled = true),
    )
    // The second swap replaces settled data built above with the same arguments. A null method, or
    // no lookup at all, returns after a single swap.
    val paidWith = asked?.await() ?: return
    successWindow.swap(
        seatsAddedSuccess(paid, current, knownExpiry, settled = true),
        seatsAddedSuccess(paid.copy(paidWith = paidWith), current, knownExpiry, settled = true),
    )
}
