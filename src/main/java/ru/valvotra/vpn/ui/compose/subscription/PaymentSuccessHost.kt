package ru.valvotra.vpn.ui.compose.subscription

/**
 * Callbacks for a paid-action completion: [paymentSuccess] on success, [say] to show a money phrase.
 */
class PaymentSuccessHost(
    val paymentSuccess: () -> Unit,
    val say: (MoneyWord) -> Unit
)
