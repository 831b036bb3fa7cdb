package ru.valvotra.vpn.ui.compose.subscription

import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.ui.compose.viewmodel.HistoryState
import ru.valvotra.vpn.ui.compose.viewmodel.MethodsState

/**
 * Снимок платёжного состояния, который рисует секция платежей.
 */
data class PaymentsData(
    val methods: MethodsState,
    val history: HistoryState,
    val meMethod: PaymentMethodInfo?,
    val autoRenew: Boolean,
    val renewalPrice: Int?,
    val renewalPlan: String?,
    val expiresAt: String?,
    val optimisticPrimaryId: Int? = null,
    val settingPrimaryId: Int? = null,
    val primaryError: String? = null,
    val unlinkingId: Int? = null,
    val unlinkError: String? = null,
)
