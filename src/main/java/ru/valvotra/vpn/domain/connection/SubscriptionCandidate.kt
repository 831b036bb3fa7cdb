package ru.valvotra.vpn.domain.connection

/**
 * Кандидат ступени подписки: [rung] и ленивая загрузка тела через [produce].
 */
data class SubscriptionCandidate(val rung: SubscriptionRung, val produce: suspend () -> String?)
