package ru.valvotra.vpn.ui.compose

import java.time.ZoneId
import java.time.format.DateTimeFormatter
import ru.valvotra.vpn.ui.compose.utils.parseFlexibleDate

/** Срок тарифа после «на»/«за»: «месяц», «3 месяца», «6 месяцев», «год»; неизвестный — как есть. */
fun planPeriodWord(planId: String): String = when (planId) {
    "month" -> "месяц"
    "quarter" -> "3 месяца"
    "halfyear" -> "6 месяцев"
    "year" -> "год"
    else -> planId
}

/** Название тарифа для строки карточки; null и неизвестный — «Подписка». */
fun planIdToLabel(planId: String?): String = when (planId) {
    "month" -> "1 месяц"
    "quarter" -> "3 месяца"
    "halfyear" -> "6 месяцев"
    "year" -> "1 год"
    else -> "Подписка"
}

/** Дата из ISO-строки сервера как «dd.MM.yyyy» в поясе устройства; нечитаемая — null. */
fun formatIsoDate(iso: String): String? {
    val instant = parseFlexibleDate(iso.trim()) ?: return null
    return DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()).format(instant)
}
