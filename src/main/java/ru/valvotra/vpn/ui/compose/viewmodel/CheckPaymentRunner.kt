/*
 * Checks each pending payment's status in turn, holding polling for that payment during the
 * request and releasing it on every exit. Paid outcomes are recorded and settled, terminal ones
 * cleared and reported, and pending ones remembered. A failed request reports its reason, shows
 * the check button and stops without checking the remaining payments.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import ru.valvotra.vpn.data.net.ServerRefusal

/**
 * Прогон всех ожидающих проверки платежей.
 *
 * Обходит платежи по очереди, держа на каждом поллинг.
 */
internal class CheckPaymentRunner(
    private val pendings: List<PlansViewModel.PendingCheck>,
    private val viewModel: PlansViewModel,
    private val onPaid: () -> Unit,
    private val onUnconfirmed: (String) -> Unit,
    private val onError: (String) -> Unit,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Хоть один платёж ещё Pending — показываем подтверждение.
        var stillPending: PlansViewModel.PendingCheck? = null
        for (pending in pendings) {
            val paymentId = pending.paymentId
            // Держим поллинг-гейт на время запроса статуса.
            viewModel.holdPolling(paymentId)
            try {
                val status = viewModel.apiRepository.paymentStatus(paymentId)
                // The expiry is set only for paid statuses, before the outcome is chosen, and is
                // null when the status carries no subscription.
                if (status.paid) viewModel.paidExpiresAt = status.subscription?.expiresAt
                when (val outcome = paymentOutcome(status)) {
                    is PollOutcome.Paid -> {
                        viewModel.trail.rememberPaidCard(paymentId, status)
                        viewModel.settlePaid(paymentId)
                        onPaid()
                    }
                    is PollOutcome.Terminal -> {
                        viewModel.clearPaymentState(paymentId)
                        // A null word reports nothing; a lingering word goes to onUnconfirmed and
                        // any other to onError.
                        viewModel.terminalWord(pending, outcome)?.let { word ->
                            if (word.lingers) onUnconfirmed(word.text) else onError(word.text)
                        }
                    }
                    // Keeps only the first pending payment, so if A and B are both pending the
                    // final message names A.
                    PollOutcome.Pending -> stillPending = stillPending ?: pending
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so it is not reported as a failed check.
                throw e
            } catch (e: Exception) {
                Log.e("PlansViewModel", "Check payment failed", e)
                // Ошибка запроса статуса: сообщаем причину и оставляем кнопку проверки.
                onUnconfirmed("Не удалось проверить оплату: " + ServerRefusal.humanReason(e))
                viewModel._showCheckPayment.value = true
                // Later payments are not checked, but finally still releases this payment's
                // polling hold.
                return
            } finally {
                viewModel.releasePolling(paymentId)
            }
        }
        stillPending?.let {
            onUnconfirmed(
                viewModel.pendingText(
                    "Платёж ещё не подтверждён", it.paymentId, it.quick,
                ),
            )
            // Кнопка «проверить» остаётся.
            viewModel._showCheckPayment.value = true
        }
    }
}
