/*
 * Payment screen snapshot; defaults describe a loading screen with no methods, auto-renew off and
 * no renewal details.
 */
package ru.valvotra.vpn.ui.compose.screens

import ru.valvotra.vpn.data.model.PaymentMethod

data class PaymentUiState(
    val loading: Boolean = true,
    val methods: List<PaymentMethod> = emptyList(),
    val autoRenew: Boolean = false,
    val renewalPrice: Int? = null,
    val renewalPlan: String? = null,
)
