package ru.valvotra.vpn.ui.compose

import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel

/**
 * Запрашивает способ оплаты платежа [id]; null, если он неизвестен.
 */
internal suspend fun askPaymentMethod(slotTopUpViewModel: SlotTopUpViewModel, id: String): PaymentMethod? =
    slotTopUpViewModel.askPaidCard(id)
