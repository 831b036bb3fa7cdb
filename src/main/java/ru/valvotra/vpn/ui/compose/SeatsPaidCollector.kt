/*
 * Handles a completed seat top-up payment. An effect keyed on seatsPaid consumes the event, clears
 * the top-up sheet state and opens the success modal. Then, in the caller's scope, it requests
 * servers for the new limit, waits up to 30 seconds for the change to apply, and updates the
 * success window with the result.
 */
package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.components.SuccessWindowState
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.subscription.seatsAddedSuccess
import ru.valvotra.vpn.ui.compose.viewmodel.SeatsPaid
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

// Реакция на завершение оплаты докупки слотов — закрываем шторку докупки, открываем SuccessModal
// и в фоне ждём, пока оплата применится к подписке.
@Composable
fun collectSeatsPaid(
    slotTopUpViewModel: SlotTopUpViewModel, vpnViewModel: VpnViewModel, openSuccess: (SuccessModalData) -> Unit, scope: CoroutineScope,
    seatsPaid: State<SeatsPaid?>, topUpSeats: MutableState<SeatsView?>, topUpConfirm: MutableState<Boolean>,
    activity: ComposeMainActivity, successWindow: SuccessWindowState
) {
    LaunchedEffect(seatsPaid.value) {
        // A null value means there is no pending payment, which includes the state right after it
        // is consumed.
        val paid = seatsPaid.value ?: return@LaunchedEffect
        // The payment is already held in paid, so the steps below do not read seatsPaid again
        // after it is consumed.
        slotTopUpViewModel.consumeSeatsPaid()
        topUpSeats.value = null
        topUpConfirm.value = false
        // The expiry is captured before anything is awaited. The same pre-payment value goes to
        // both the success data and awaitSeatsApplied.
        val priorExpiresAt = vpnViewModel.appState.value.subscription?.expiresAt
        val data = seatsAddedSuccess(paid, onClose = null, priorExpiresAt = priorExpiresAt)
        openSuccess(data)
        // The wait runs in the passed scope, not in the effect, so it is not cancelled when
        // seatsPaid changes and the effect restarts.
        scope.launch {
            // A server refresh is requested only when both the seat count and the target limit are
            // positive.
            if (paid.seatCount > 0 && paid.targetLimit > 0) {
                vpnViewModel.requestServersNow(minLimit = paid.targetLimit)
            }
            // A targetLimit of 0 or less counts as applied at once. Otherwise the result comes
            // from awaitSeatsApplied with a 30_000 ms timeout.
            val applied = paid.targetLimit <= 0 ||
                awaitSeatsApplied(activity, paid.targetLimit, priorExpiresAt, timeoutMs = 30_000)
            successWindow.stopFocus()
            // The Applied state is set in both outcomes; only a failed wait also enables the
            // restart option.
            successWindow.setPollingState(SeatNoticeState.Applied)
            // Лимит или даты так и не обновились — предлагаем перезапустить приложение.
            if (!applied) successWindow.enableRestart()
        }
    }
}
