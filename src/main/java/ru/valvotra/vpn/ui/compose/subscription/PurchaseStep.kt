package ru.valvotra.vpn.ui.compose.subscription

/** Какой шаг покупки открыт. */
sealed interface PurchaseStep {
    /** Лист продления. */
    data object Renew : PurchaseStep

    /** Лист подтверждения — общий для продления и добавки слотов. */
    data class Confirm(val origin: PurchaseOrigin) : PurchaseStep

    /** Пикер слотов. */
    data object Slot : PurchaseStep
}
