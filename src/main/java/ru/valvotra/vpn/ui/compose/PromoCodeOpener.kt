/*
 * Opens the promo-code success modal after 300 ms; cancellation during the delay skips opening it.
 */
package ru.valvotra.vpn.ui.compose

import kotlinx.coroutines.delay
import ru.valvotra.vpn.ui.compose.components.SuccessModalData

suspend fun openPromoCodeSuccess(openSuccess: (SuccessModalData) -> Unit, data: SuccessModalData.PromoCode) {
    delay(300)
    openSuccess(data)
}
