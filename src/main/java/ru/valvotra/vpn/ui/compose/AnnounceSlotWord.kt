package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.State
import ru.valvotra.vpn.ui.compose.subscription.MoneyWord
import ru.valvotra.vpn.ui.compose.subscription.PaymentSuccessHost
import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel

/**
 * Передаёт разовое слово о доливе слотов из [slotWord] в [successHost] и помечает его
 * взятым.
 */
internal fun announceSlotWord(
    successHost: PaymentSuccessHost,
    slotTopUpViewModel: SlotTopUpViewModel,
    slotWord: State<MoneyWord?>,
) {
    // With no pending word this returns before marking anything taken.
    successHost.say(slotWord.value ?: return)
    // Marked only after saying it, so the word is not cleared unshown.
    slotTopUpViewModel.moneyWordTaken()
}
