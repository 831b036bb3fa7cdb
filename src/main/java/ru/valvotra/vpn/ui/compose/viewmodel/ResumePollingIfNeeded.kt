/*
 * Resumes polling for saved payments after a restart. Each saved check is probed once: paid ones
 * are settled and reported, terminal ones are cleared and reported, and stale ones are dropped.
 * One poll loop then runs for the newest check that remains.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.ui.compose.subscription.MoneyWord

internal suspend fun resumePollingIfNeeded(
    pendings: List<PlansViewModel.PendingCheck>,
    model: PlansViewModel,
    onPaid: () -> Unit,
    onError: (MoneyWord) -> Unit,
    now: Long,
) {
    // Keeps only checks that are still pending and not yet stale.
    val active = pendings.filterNot { pending ->
        model.holdPolling(pending.paymentId)
        val outcome = model.probePayment(pending.paymentId)
        when (outcome) {
            is PollOutcome.Paid -> {
                model.settlePaid(pending.paymentId)
                onPaid()
                true
            }

            is PollOutcome.Terminal -> {
                model.clearPaymentState(pending.paymentId)
                model.terminalWord(pending, outcome)?.let(onError)
                true
            }

            else -> pending.old(now)
        }
    }
    // A check without atMs ranks as 0L, so a check with atMs 5000 is picked over one with null.
    val pending = active.maxByOrNull { it.atMs ?: 0L }
    if (pending == null) {
        // pendings must not be empty, because last() throws NoSuchElementException on an empty
        // list.
        model.releasePolling(pendings.last().paymentId)
        return
    }

    // The chosen payment is held again before its loop starts.
    model.holdPolling(pending.paymentId)
    model.pollLoop(pending.paymentId, model.statusRetryAfterMs) { outcome ->
        when (outcome) {
            is PollOutcome.Paid -> onPaid()
            is PollOutcome.Terminal -> model.terminalWord(pending, outcome)?.let(onError)
            // A still-pending result is sent through onError as a MoneyWord flagged true that
            // carries the processing text.
            PollOutcome.Pending -> onError(MoneyWord(model.pendingText("Оплата обрабатывается...", pending.paymentId, pending.quick), true))
        }
    }
}
