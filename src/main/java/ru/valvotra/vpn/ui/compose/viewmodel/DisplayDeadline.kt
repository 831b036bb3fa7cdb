package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.withTimeoutOrNull

/**
 * The request owns itself; only the caller's wait has a budget. If no answer arrives within
 * [budgetMs], [onNoAnswerWithinBudget] runs, but the request keeps going and its [Deferred] is
 * returned so the caller can still adopt the answer later.
 */
suspend fun <T> CoroutineScope.startRequestBoundingOnlyTheWait(
    budgetMs: Long,
    request: suspend () -> T,
    onNoAnswerWithinBudget: suspend () -> Unit,
): Deferred<T> {
    val inFlight = async { request() }
    // A timeout cancels only this wait. inFlight is a separate async in the scope, so the request
    // keeps running and can still be awaited.
    if (withTimeoutOrNull(budgetMs) { inFlight.await() } == null) onNoAnswerWithinBudget()
    return inFlight
}
