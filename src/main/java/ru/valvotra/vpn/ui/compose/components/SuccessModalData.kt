package ru.valvotra.vpn.ui.compose.components

import ru.valvotra.vpn.data.model.PaymentMethod

/** Данные модалки успеха. Если expiresAt == null, срок выводится через [expires]. */
sealed class SuccessModalData {

    /** Успешная оплата тарифа подписки. */
    data class Payment(
        val planLabel: String,
        val deviceCount: Int,
        val amount: Int,
        val expiresAt: String?,
        /** При [expiresAt] == null: true → [Expires.Unknown], false → [Expires.Pending]. */
        val expiryUnknown: Boolean = false,
        /** Чем оплачено; null — способ оплаты не указан. */
        val paidWith: PaymentMethod? = null,
    ) : SuccessModalData()

    /** Успешная активация промокода. */
    data class PromoCode(
        val planLabel: String,
        val periodDays: Int?,
        val expiresAt: String?,
        /** Текст сообщения о промокоде, если есть. */
        val promoMessage: String?,
        val expiryUnknown: Boolean = false,
    ) : SuccessModalData()

    /** Успешное добавление мест (устройств) в подписку. */
    data class SeatsAdded(
        val seatsBefore: Int,
        val seatsAfter: Int,
        val amount: Int,
        val expiresAt: String?,
        val expiryUnknown: Boolean = false,
        /** Чем оплачено; null — способ оплаты не указан. */
        val paidWith: PaymentMethod? = null,
    ) : SuccessModalData()
}
