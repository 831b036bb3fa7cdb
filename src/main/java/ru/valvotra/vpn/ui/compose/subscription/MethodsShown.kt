package ru.valvotra.vpn.ui.compose.subscription

import ru.valvotra.vpn.data.model.PaymentMethod

/**
 * The methods view state: which content is shown, the methods on the lane, the
 * server's methods, the primary method's id and the payments data.
 */
internal data class MethodsShown(
    val view: MethodsView,
    val lane: List<PaymentMethod>,
    val server: List<PaymentMethod>,
    val primaryId: Int?,
    val data: PaymentsData,
)
