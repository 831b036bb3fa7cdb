package ru.valvotra.vpn.ui.compose.subscription

import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.formatIsoDate
import ru.valvotra.vpn.ui.compose.components.SuccessModalData
import ru.valvotra.vpn.ui.compose.viewmodel.PaidReceipt
import ru.valvotra.vpn.ui.compose.viewmodel.SeatsPaid

/**
 * The success-window data for a renewal that came back paid.
 *
 * Plan, amount and payment method come from [receipt]. Expiry and device count come from [fresh]
 * when it is a subscription the user owns (not [SubscriptionInfo.isShared]); otherwise the receipt's
 * values are used. The no-date flag is set only when [settled] and no expiry is known.
 */
internal fun renewalSuccess(
    receipt: PaidReceipt,
    fresh: SubscriptionInfo?,
    settled: Boolean = false
): SuccessModalData.Payment {
    // A shared subscription is ignored entirely, so both expiry and device count fall back to the
    // receipt.
    val own = fresh?.takeIf { !it.isShared }
    val expiry = own?.expiresAt ?: receipt.serverExpiresAt
    val expiresAt = expiry?.let(::formatIsoDate)
    // The no-date flag needs settled plus no expiry from either source; unsettled always gives
    // false.
    return SuccessModalData.Payment(
        receipt.planLabel,
        if (own != null) own.devicesLimit else receipt.devices,
        receipt.amount,
        expiresAt,
        settled && expiresAt == null,
        receipt.paidWith
    )
}

/**
 * The success-window data for a paid devices top-up: the device count moves from [SeatsPaid.before]
 * to the fresh limit, or to [SeatsPaid.after] when there is no fresh subscription.
 *
 * The expiry comes from [fresh] when it has one, otherwise from [knownExpiresAt]. The no-date flag is
 * set only when [settled] and no expiry is known.
 */
internal fun seatsAddedSuccess(
    paid: SeatsPaid,
    fresh: SubscriptionInfo?,
    knownExpiresAt: String? = null,
    settled: Boolean = false
): SuccessModalData.SeatsAdded {
    // Shared subscriptions are not filtered here; any non-null fresh expiry wins.
    val expiry = fresh?.expiresAt ?: knownExpiresAt
    val expiresAt = expiry?.let(::formatIsoDate)
    // Any non-null fresh replaces paid.after, even with a zero limit.
    return SuccessModalData.SeatsAdded(
        paid.before,
        if (fresh != null) fresh.devicesLimit else paid.after,
        paid.amountRub,
        expiresAt,
        settled && expiresAt == null,
        paid.paidWith
    )
}
