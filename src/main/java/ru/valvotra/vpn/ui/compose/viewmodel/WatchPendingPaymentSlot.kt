/*
 * Watches the model's quick payment slot using the shared rareQuick check, with quickPendingCheck
 * as the lookup for the pending payment.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.ui.compose.subscription.MoneyWord

internal suspend fun watchPendingPaymentSlot(
    model: PlansViewModel,
    onPaid: () -> Unit,
    onError: (MoneyWord) -> Unit,
) {
    val check = model.rareQuick
    model.watchSlot(check, model::quickPendingCheck, onPaid, onError)
}
