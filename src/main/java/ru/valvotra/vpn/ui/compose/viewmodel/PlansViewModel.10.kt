package ru.valvotra.vpn.ui.compose.viewmodel

import kotlin.random.Random
import ru.valvotra.vpn.data.model.PaymentStatusResponse
import ru.valvotra.vpn.data.net.ServerRefusal

private val PLAN_LAYOUT = listOf(
    PlanLayout("month", "1 мес", 30),
    PlanLayout("quarter", "3 мес", 90),
    PlanLayout("halfyear", "6 мес", 180),
    PlanLayout("year", "1 год", 365),
)

/** Коды причин отказа ЮKassa. */
val YOOKASSA_DECLINE_REASONS: Set<String> = setOf(
    "3d_secure_failed", "call_issuer", "canceled_by_merchant", "card_expired",
    "country_forbidden", "deal_expired", "expired_on_confirmation",
    "expired_on_capture", "fraud_suspected", "general_decline",
    "identification_required", "insufficient_funds", "internal_timeout",
    "invalid_card_number", "invalid_csc", "issuer_unavailable",
    "payment_method_limit_exceeded", "payment_method_restricted",
    "permission_revoked", "unsupported_mobile_operator", "rejected_by_timeout",
)

/**
 * Итог опроса статуса платежа. Возврат (флаг `refunded` или статус `refunded`)
 * терминален и несёт слова сервера; без них нейтральный текст ставится, только
 * если флаг возврата не выставлен. Иначе `paid` → [PollOutcome.Paid],
 * терминальный статус → [PollOutcome.Terminal], остальное → [PollOutcome.Pending].
 */
internal fun paymentOutcome(status: PaymentStatusResponse): PollOutcome {
    // Refund is checked before paid, so a refunded payment with paid set is Terminal, never Paid.
    // With the refund flag set and no server words, words stay null.
    if (status.refunded || status.status.trim().lowercase() == REFUNDED_STATUS) {
        return PollOutcome.Terminal(
            REFUNDED_STATUS,
            serverWords(status.errorMessage, status.message) ?: if (status.refunded) null else REFUND_NEUTRAL,
        )
    }
    if (status.paid) return PollOutcome.Paid
    // Matching ignores case and surrounding spaces, but Terminal keeps the raw status.
    return if (status.status.trim().lowercase() in TERMINAL_PAYMENT_STATUSES) {
        PollOutcome.Terminal(status.status)
    } else {
        PollOutcome.Pending
    }
}

internal fun paymentErrorText(e: Throwable): String? =
    (e as? PaymentFailure)?.text ?: ServerRefusal.humanReason(e)

/**
 * Пауза до повтора загрузки тарифов: удвоение с потолком плюс джиттер до
 * четверти паузы. Источник джиттера передаётся параметром.
 */
internal fun plansRetryDelayMs(attempt: Int, random: Random = Random.Default): Long {
    // Attempt is clamped to 0..16 so the shift cannot overflow: 1000 shl 16 is 65,536,000, then
    // capped. Attempt 0 gives 1000 ms, 3 gives 8000, and 4 and up give 10000.
    val step = (PLANS_RETRY_BASE_MS shl attempt.coerceIn(0, 16))
        .coerceAtMost(PLANS_RETRY_CAP_MS)
    // The bound is exclusive, so +1 makes the jitter span 0..step/4 inclusive, for example 0..2500
    // at the cap.
    return step + random.nextLong(step / PLANS_RETRY_JITTER_PART + 1)
}

private const val PLANS_RETRY_BASE_MS = 1_000L
private const val PLANS_RETRY_CAP_MS = 10_000L
private const val PLANS_RETRY_JITTER_PART = 4

private val TERMINAL_PAYMENT_STATUSES = setOf("canceled", "cancelled", "expired", "failed")

internal const val REFUNDED_STATUS = "refunded"

/** Нейтральный текст о возврате денег за платёж. */
internal const val REFUND_NEUTRAL = "Деньги за этот платёж возвращены"

/** Уведомление: оплата мест сохранённой картой ждёт подтверждения банка. */
const val SLOT_WAIT_RENEW_NOTICE =
    "Ждёт подтверждения оплата мест сохранённой картой — сохранённые " +
        "способы вернутся после ответа банка. Продлить можно через банк."
