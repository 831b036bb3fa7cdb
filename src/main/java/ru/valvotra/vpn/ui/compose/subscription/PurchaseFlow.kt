package ru.valvotra.vpn.ui.compose.subscription

import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive

/** Тарифы, которые сохраняются в [RenewDefaults.plan]; остальные заменяются на `year`. */
private val RENEWABLE_PLANS: Set<String> = setOf("month", "quarter", "halfyear", "year")

/**
 * Дефолты листа продления по живой подписке: тот же тариф и тот же счёт устройств.
 * Без активной собственной подписки — нейтральные «Год, 1 устройство».
 */
fun renewDefaultsOf(
    subscription: SubscriptionInfo?,
    isActive: Boolean,
): RenewDefaults {
    if (subscription == null || !isActive || subscription.isShared) {
        // A shared subscription also gets these defaults, even if active.
        return RenewDefaults("year", 1, 1)
    }
    val plan = subscription.plan?.takeIf { it in RENEWABLE_PLANS } ?: "year"
    // Extra counts only when devicesMax is set; a devicesLimit of 25 gives 20.
    val extra = if (subscription.devicesMax == null) 0 else subscription.devicesLimit.coerceIn(0, 20)
    // The ceiling never falls below extra, so a purchased limit stays selectable.
    val devicesMax = maxOf(devicesCeilingOf(subscription.devicesMax), extra)
    val slots = subscription.devicesCount.coerceIn(1, devicesMax)
    // Takes the larger of limit and used count: limit 2, count 3 gives 3, capped at devicesMax.
    val devices = maxOf(subscription.devicesLimit, subscription.devicesCount).coerceIn(1, devicesMax)
    return RenewDefaults(plan, devices, slots, subscription.devicesMax, extra)
}

/** Какой шаг покупки открыт; подтверждение имеет приоритет над листами. */
fun purchaseStepOf(
    showRenew: Boolean,
    showConfirm: Boolean,
    topUpOpen: Boolean,
    topUpConfirm: Boolean,
): PurchaseStep? = when {
    // Order matters: a renew confirmation wins even while the top-up sheet is open.
    showConfirm -> PurchaseStep.Confirm(PurchaseOrigin.RENEW)
    // A top-up confirmation only applies while the top-up sheet is open.
    topUpOpen && topUpConfirm -> PurchaseStep.Confirm(PurchaseOrigin.SLOT)
    topUpOpen -> PurchaseStep.Slot
    showRenew -> PurchaseStep.Renew
    else -> null
}

/**
 * Диалог «Пробный период закончился» виден, когда он затребован, разрешён и подписка
 * действительно неактивна.
 */
fun trialExpiredVisible(
    requested: Boolean,
    allowed: Boolean,
    subscription: SubscriptionInfo?,
): Boolean = requested && allowed && !isSubscriptionEffectivelyActive(subscription)

/**
 * Куда ведёт «назад»: из подтверждения — к шагу, из которого оно открыто, иначе `null` —
 * закрыть покупку.
 */
fun purchaseBack(
    step: PurchaseStep,
): PurchaseStep? = when (step) {
    is PurchaseStep.Confirm -> when (step.origin) {
        PurchaseOrigin.RENEW -> PurchaseStep.Renew
        PurchaseOrigin.SLOT -> PurchaseStep.Slot
    }
    PurchaseStep.Slot, PurchaseStep.Renew -> null
}

/** `true`, если не открыт ни шаг покупки, ни список способов оплаты, ни экран успеха. */
fun unpromptedModalsAllowed(
    purchase: PurchaseStep?,
    paymentMethodsOpen: Boolean,
    successOpen: Boolean = false,
): Boolean = purchase == null && !paymentMethodsOpen && !successOpen
