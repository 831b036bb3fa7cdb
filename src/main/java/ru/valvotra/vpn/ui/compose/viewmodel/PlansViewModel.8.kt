package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.PaymentTrailStore

class PlansViewModel(
    internal val apiRepository: ApiRepository,
    internal val trail: PaymentTrailStore,
) : ViewModel() {

    // Backoff requested by the latest failed status probe; 0 after a successful one.
    internal var statusRetryAfterMs = 0L
    // Expiry of the subscription reported by the latest PAID probe.
    internal var paidExpiresAt: String? = null
    // The single active poll Job; replaced (and the old one cancelled) by startPollJob.
    private var pollingJob: Job? = null
    private val _supersede = MutableStateFlow(false)
    internal val _showCheckPayment = MutableStateFlow(false)

    private fun startPollJob(paymentId: String, onOutcome: (PollOutcome) -> Unit) {
        // Cancelling first keeps a single poll loop running, so two loops never probe or settle
        // the same payment.
        pollingJob?.cancel()
        holdPolling(paymentId)
        pollingJob = viewModelScope.launch {
            pollLoop(paymentId, onOutcome = onOutcome)
        }
    }

    /**
     * Polls the payment until it is paid, reaches a terminal state, or the
     * 180 s wait runs out; a pending (or unknown) result releases the poll
     * hold and asks the user to check the payment.
     */
    internal suspend fun pollLoop(
        paymentId: String,
        retryAfterMs: Long = 0L,
        onOutcome: (PollOutcome) -> Unit,
    ) {
        val known = purchaseOf(paymentId)
        // Cleared when the wait is abandoned, which stops the walk.
        var waiting = true
        try {
            val walk = startRequestBoundingOnlyTheWait(
                viewModelScope,
                180_000L,
                { pollWalk(paymentId, retryAfterMs, known) { waiting } },
                { waiting = false },
            )
            // When the wait was already abandoned, the walk is not awaited and the null result is
            // handled like Pending.
            val outcome = if (waiting) walk.await() else null
            when (outcome) {
                is PollOutcome.Paid -> onOutcome(outcome)
                is PollOutcome.Terminal -> {
                    clearPaymentState(paymentId)
                    onOutcome(outcome)
                }
                PollOutcome.Pending, null -> {
                    releasePolling(paymentId)
                    _showCheckPayment.value = true
                    onOutcome(PollOutcome.Pending)
                }
            }
        } finally {
            // Also runs on cancellation or an exception, so the walk stops at its next check
            // instead of probing on its own.
            waiting = false
        }
    }

    // Probes the payment at least every 3 s (longer when the server asks for a
    // backoff) until a paid/terminal result, the 180 s budget is spent, or
    // `waiting` turns false.
    private suspend fun pollWalk(
        paymentId: String,
        retryAfterMs: Long,
        known: PaidPurchase?,
        waiting: () -> Boolean,
    ): PollOutcome? {
        var retryAfter = retryAfterMs
        var elapsedMs = 0L
        while (true) {
            if (!waiting()) return null
            // Never faster than 3 s: a backoff of 0 gives 3000 ms, and a backoff of 5000 gives
            // 5000 ms.
            val wait = maxOf(3000L, retryAfter)
            // Stops before sleeping past the budget; at a steady 3 s this allows 60 probes.
            if (elapsedMs + wait > 180_000L) return null
            delay(wait)
            elapsedMs += wait
            // Checked again because the wait may have been abandoned during the delay.
            if (!waiting()) return null
            val outcome = probePayment(paymentId)
            // A failed probe leaves its backoff here, and a successful one leaves 0.
            retryAfter = statusRetryAfterMs
            when (outcome) {
                is PollOutcome.Paid -> {
                    settlePaid(paymentId, known)
                    return outcome
                }
                is PollOutcome.Terminal -> return outcome
                // A pending status or a failed request keeps the walk going.
                PollOutcome.Pending, null -> Unit
            }
        }
    }

    /**
     * Probes the three newest queued bills (other than [skip]) and settles the
     * first one found paid. Only runs while a supersede is in effect.
     */
    private suspend fun paidQueuedBill(skip: String? = null): Boolean {
        if (!_supersede.value) return false
        val peers = bankPendingChecks()
            .filter { it.paymentId != skip }
            .takeLast(3)
        for (check in peers) {
            if (probePayment(check.paymentId) is PollOutcome.Paid) {
                settlePaid(check.paymentId, check.purchase)
                return true
            }
        }
        return false
    }

    /**
     * Fetches one payment's status. Returns null when the request fails, in
     * which case [statusRetryAfterMs] carries the backoff for the next probe.
     */
    internal suspend fun probePayment(paymentId: String): PollOutcome? {
        try {
            val response = apiRepository.paymentStatus(paymentId)
            // Any response that arrives clears the previous backoff, even if it is not paid.
            statusRetryAfterMs = 0L
            if (response.paid) {
                paidExpiresAt = response.subscription?.expiresAt
            }
            val outcome = paymentOutcome(response)
            if (outcome is PollOutcome.Paid) {
                rememberPaidCard(trail, paymentId, response)
            }
            return outcome
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not logged or turned into a null result.
            throw e
        } catch (e: Exception) {
            Log.w("PlansViewModel", "Payment status probe failed", e)
            statusRetryAfterMs = retryAfterMs(e)
            return null
        }
    }
}
