package ru.valvotra.vpn.ui.compose.viewmodel

/** Результат покупки: тариф и число устройств. */
data class PaidPurchase(
    val planId: String,
    val devices: Int,
    /** Срок подписки от сервера; null — не пришёл. */
    val serverExpiresAt: String? = null,
)
