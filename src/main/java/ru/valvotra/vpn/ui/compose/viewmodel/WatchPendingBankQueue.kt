/*
 * Passes the paid and error callbacks straight to the model's bank-queue watcher.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.ui.compose.subscription.MoneyWord

internal suspend fun watchPendingBankQueue(
    model: PlansViewModel,
    onPaid: () -> Unit,
    onError: (MoneyWord) -> Unit,
): Unit = model.watchBankQueue(onPaid, onError)
