/*
 * Keeps one watcher coroutine per pending bank payment, driven by a flow of Int signals whose
 * values are ignored. On each signal it reads the model's bank pending checks and prunes stale
 * per-payment state. It then launches watchSlot for any payment whose job in the shared watchers
 * map is missing or no longer active.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.FlowCollector

import ru.valvotra.vpn.ui.compose.subscription.MoneyWord

internal class BankQueueCollector<T>(
    private val model: PlansViewModel,
    private val watchers: MutableMap<String, Job>,
    private val scope: CoroutineScope,
    private val onPaid: () -> Unit,
    private val onError: (MoneyWord) -> Unit,
) : FlowCollector<Int> {
    override suspend fun emit(value: Int) {
        val ids = model.bankPendingChecks().map(PlansViewModel.PendingCheck::paymentId)
        // Removes RareCheck entries for payments that have left the queue, so a payment that comes
        // back starts with a new RareCheck.
        model.rareBank.keys.retainAll(ids.toSet())
        ids.forEach { paymentId ->
            val running = watchers[paymentId]?.isActive == true
            // A completed or cancelled job counts as not running, so that payment gets a new
            // watcher.
            if (running) return@forEach
            val check = model.rareBank.getOrPut(paymentId) { PlansViewModel.RareCheck() }
            watchers[paymentId] = scope.launch {
                model.watchSlot(
                    check,
                    { model.bankPendingChecks().firstOrNull { pending -> pending.paymentId == paymentId } },
                    onPaid,
                    onError,
                    true,
                )
            }
        }
    }
}
