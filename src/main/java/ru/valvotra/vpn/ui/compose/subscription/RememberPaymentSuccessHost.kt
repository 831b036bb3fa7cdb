/*
 * Drives the post-payment success flow for a screen while its lifecycle is resumed. On each resume
 * it asks the view model to resume polling, watches the pending payment, and runs two consumers:
 * one shows queued money words one at a time, the other turns each new success debt into an opened
 * success window. Money words wait while a debt window is up or a debt is queued, so a message
 * never covers the success window. The opened state links this to a second effect that reports the
 * window as shown once it has been drawn.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.data.repository.SuccessDebt
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.components.SuccessWindowState
import ru.valvotra.vpn.ui.compose.viewmodel.PaidReceipt
import ru.valvotra.vpn.ui.compose.viewmodel.PlansViewModel

@Composable
fun rememberPaymentSuccessHost(
    plansViewModel: PlansViewModel,
    successWindow: SuccessWindowState,
    snackbarHostState: SnackbarHostState,
    openSuccess: (SuccessModalData) -> Unit,
    freshSubscription: suspend () -> SubscriptionInfo?,
    closeRenewal: () -> Unit,
    onResumed: () -> Unit = {},
    canShowNow: Boolean,
): PaymentSuccessHost {
    val handlePaymentSuccess = remember(closeRenewal) { { closeRenewal() } }
    val say = remember(plansViewModel) { { word: MoneyWord -> plansViewModel.sayMoneyWord(word) } }
    // Payment id and show id of the last opened debt window; compared with the window's current
    // showId to tell whether that window is still on screen.
    val opened = remember { mutableStateOf<OpenedDebt?>(null) }
    // Payment id of a debt waiting for the current window to close, which keeps money words queued
    // meanwhile.
    val nextDebt = remember { mutableStateOf<String?>(null) }
    // Lets the long-running effect read the latest canShowNow without restarting.
    val canShowNowState = rememberUpdatedState(canShowNow)
    val owner = LocalLifecycleOwner.current

    LaunchedEffect(owner) {
        // The block is cancelled on leaving RESUMED and rerun on return, so every collector below
        // restarts with it.
        owner.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            plansViewModel.resumePollingIfNeeded({ handlePaymentSuccess() }) { word ->
                say(word)
            }
            onResumed()

            launch {
                plansViewModel.watchPendingPayment({ handlePaymentSuccess() }) { word ->
                    say(word)
                }
            }

            launch {
                plansViewModel.moneyWords.collect { pending ->
                    val word = pending.firstOrNull() ?: return@collect
                    snapshotFlow { canShowNowState.value }.first { canShow -> canShow }
                    snapshotFlow {
                        debtWindowUp(opened.value, successWindow) || nextDebt.value != null
                    }.first { busy -> !busy }
                    // The queue may change during the waits, so only a word still at the head is
                    // shown and marked said.
                    if (plansViewModel.moneyWords.value.firstOrNull() == word) {
                        sayMoney(successWindow, snackbarHostState, word)
                        plansViewModel.moneyWordSaid(word)
                    }
                }
            }

            // The debt collector starts only once canShowNow is first true; later changes are not
            // rechecked here.
            snapshotFlow { canShowNowState.value }.first { canShow -> canShow }

            plansViewModel.successDebt.collect { fact ->
                if (fact == null || fact.paymentId == opened.value?.paymentId) return@collect
                nextDebt.value = fact.paymentId
                try {
                    snapshotFlow { debtWindowUp(opened.value, successWindow) }
                        .first { held -> !held }
                } finally {
                    // Cleared in finally so a cancelled wait does not leave money words blocked.
                    nextDebt.value = null
                }
                val paid = receipt(fact, plansViewModel.knownPaidCard(fact.paymentId))
                // The first window opens without subscription data so it appears immediately.
                val shown = renewalSuccess(paid, null)
                closeRenewal()
                openSuccess(shown)
                opened.value = OpenedDebt(fact.paymentId, successWindow.showId)
                // Runs separately so the collector can take the next debt while the details load.
                launch {
                    val card = if (paid.paidWith == null) {
                        // Started before freshSubscription so both requests overlap.
                        async { plansViewModel.askPaidCard(fact.paymentId) }
                    } else {
                        null
                    }
                    val item = freshSubscription()
                    successWindow.swap(shown, renewalSuccess(paid, item, true))
                    // With no lookup, or a null result, the window keeps the subscription-only
                    // content.
                    val fetched = card?.await() ?: return@launch
                    successWindow.swap(
                        renewalSuccess(paid, item, true),
                        renewalSuccess(paid.copy(paidWith = fetched), item, true),
                    )
                }
            }
        }
    }

    val debt = opened.value
    LaunchedEffect(debt) {
        if (debt == null) return@LaunchedEffect
        // Wait two frames so the success window has actually been drawn
        withFrameNanos { }
        withFrameNanos { }
        // Reports only if the same show is still visible, so a window closed or replaced within
        // those frames is not counted.
        if (
            successWindow.showId == debt.showId &&
            successWindow.visible
        ) plansViewModel.successShown(debt.paymentId)
    }

    return PaymentSuccessHost(handlePaymentSuccess, say)
}

private fun debtWindowUp(opened: OpenedDebt?, window: SuccessWindowState): Boolean =
    opened != null && opened.showId == window.showId && window.visible

private fun receipt(debt: SuccessDebt, card: PaymentMethod?): PaidReceipt = PaidReceipt(
    debt.planLabel,
    debt.devices,
    debt.amount,
    debt.days,
    debt.serverExpiresAt,
    card,
)
