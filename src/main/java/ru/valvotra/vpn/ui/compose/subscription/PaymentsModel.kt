package ru.valvotra.vpn.ui.compose.subscription

import java.time.Duration
import java.time.Instant
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import kotlin.math.roundToInt
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.data.model.PaymentRecord
import ru.valvotra.vpn.ui.compose.utils.parseFlexibleDate

internal const val HISTORY_PAGE = 20
internal const val HISTORY_PREVIEW = 3

/** Дни продления по тарифу. null — тариф неизвестен. */
internal fun renewalDays(plan: String?): Int? = when (plan) {
    "month" -> 30
    "quarter" -> 90
    "halfyear" -> 180
    "year" -> 365
    else -> null
}

/** Время от сервера: ISO с зоной либо «YYYY-MM-DD HH:MM» по UTC, иначе — гибкий разбор. */
internal fun serverInstant(raw: String?): Instant? {
    // Null, empty or whitespace-only input yields null.
    val s = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    return try {
        Instant.parse(s)
    } catch (e: Exception) {
        try {
            OffsetDateTime.parse(s).toInstant()
        } catch (e: Exception) {
            try {
                // A space-separated local time is read as ISO by swapping in 'T', and is taken as
                // UTC. Seconds are optional.
                LocalDateTime.parse(s.replace(' ', 'T')).toInstant(ZoneOffset.UTC)
            } catch (e: Exception) {
                // Last resort for formats that none of the ISO parsers accept.
                parseFlexibleDate(s)
            }
        }
    }
}

/**
 * Offsets must stay in ascending order, because nextChargeAt returns the first one past the
 * threshold.
 */
internal val CHARGE_ATTEMPTS: List<Duration> = listOf(
    Duration.ofDays(-3), Duration.ofDays(-1), Duration.ofHours(-1),
    Duration.ZERO, Duration.ofDays(1), Duration.ofDays(3),
)
private val ATTEMPT_TOLERANCE: Duration = Duration.ofMinutes(5)

/** Ближайшая попытка списания после [now] (порог −5 минут). null — попытки кончились. */
internal fun nextChargeAt(expiresAt: Instant, now: Instant): Instant? =
    CHARGE_ATTEMPTS.map { expiresAt.plus(it) }.firstOrNull { it.isAfter(now.minus(ATTEMPT_TOLERANCE)) }

private val DAY_MONTH: DateTimeFormatter = DateTimeFormatter.ofPattern("dd.MM")

internal fun dayMonth(at: Instant, zone: ZoneId): String = DAY_MONTH.format(at.atZone(zone))

/** Кружки календаря сбор/конец: цепочка попыток и новый конец с учётом продления по тарифу. */
internal fun chargeTimelineOf(
    expiresRaw: String?,
    autoRenew: Boolean,
    hasMethod: Boolean,
    plan: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): ChargeTimeline {
    val chargeable = autoRenew && hasMethod
    val expiresAt = serverInstant(expiresRaw)
    // A charge is computed even when auto-renew is off, so the timeline can say "Не спишем" for
    // that date.
    val charge = if (hasMethod && expiresAt != null) nextChargeAt(expiresAt, now) else null
    val days = renewalDays(plan)
    val end = if (chargeable && expiresAt != null && charge != null && days != null) {
        // The new end counts from the later of expiry and charge. For example, with a month plan
        // expiring 10.05 and charged at +1 day (11.05), the end is 10.06. An early charge (−3
        // days) still extends from 10.05.
        maxOf(expiresAt, charge).plus(Duration.ofDays(days.toLong()))
    } else {
        expiresAt
    }
    // The charge is shown as chargeable only when an attempt remains. A chargeable account with no
    // attempts left shows no charge.
    val chargeDisplayable = chargeable && charge != null
    return ChargeTimeline(
        today = dayMonth(now, zone),
        chargeWord = when {
            // No word is shown when there is no method, no parsable expiry, or no attempts left.
            charge == null -> null
            chargeable -> "Спишем"
            else -> "Не спишем"
        },
        chargeDate = charge?.let { dayMonth(it, zone) },
        charging = chargeDisplayable,
        chargeNote = if (expiresAt != null && charge != null) attemptNote(expiresAt, charge) else null,
        endDate = end?.let { dayMonth(it, zone) },
        endWarn = !chargeable,
    )
}

/**
 * The charge always comes from nextChargeAt, which adds a CHARGE_ATTEMPTS offset to expiresAt, so
 * this difference equals one of these offsets exactly. The texts must stay keyed to the same
 * values as that list.
 */
private fun attemptNote(expiresAt: Instant, charge: Instant): String? = when (Duration.between(expiresAt, charge)) {
    Duration.ofDays(-3) -> "первая попытка за 3 дня до конца подписки"
    Duration.ofDays(-1) -> "повторная попытка за день до конца подписки"
    Duration.ofHours(-1) -> "повторная попытка за час до конца подписки"
    Duration.ZERO -> "повторная попытка в день окончания подписки"
    Duration.ofDays(1) -> "повторная попытка на следующий день после окончания подписки"
    Duration.ofDays(3) -> "последняя попытка через 3 дня после окончания подписки"
    else -> null
}

/** Строка автопродления: состояние либо цена с периодом тарифа. */
internal fun autoRenewLine(on: Boolean, hasMethod: Boolean, price: Int?, plan: String?): String {
    // A missing method takes precedence over the on/off state.
    if (!hasMethod) return "Нет способа оплаты"
    if (!on) return "Выключено"
    if (price == null) return "Включено"
    val suffix = when (plan) {
        "month" -> " в месяц"
        "quarter" -> " за 3 месяца"
        "halfyear" -> " за полгода"
        "year" -> " в год"
        else -> ""
    }
    return "$price ₽$suffix"
}

/** «1 сохранён»/«2 сохранено» — для подзаголовка экрана способа. */
internal fun methodsCountText(n: Int): String =
    if (n <= 0) "нет сохранённых" else "$n ${ruPlural(n, "сохранён", "сохранено", "сохранено")}"

/** Подсказка под картами на дорожке; null — карт нет. */
internal fun laneHintText(n: Int): String? = when {
    // Zero or a negative count means there are no cards to hint at.
    n <= 0 -> null
    n == 1 -> "Зажмите карту, чтобы отвязать"
    else -> "Нажмите — основной, зажмите — отвязать"
}

/** Основной способ для экрана: оптимистичный выбор, затем is_primary из списка,
 *  затем id из профиля, затем первый — «основной всегда есть». */
internal fun primaryIdOf(methods: List<PaymentMethod>, meId: Int?, optimisticId: Int?): Int? = when {
    methods.isEmpty() -> null
    // An optimistic choice is kept only while that id is still in the list. Otherwise selection
    // falls through to the server's flags.
    optimisticId != null && methods.any { it.id == optimisticId } -> optimisticId
    methods.any { it.isPrimary } -> methods.first { it.isPrimary }.id
    meId != null && methods.any { it.id == meId } -> meId
    else -> methods.first().id
}

/** Порядок id — основной первым, остальные в серверном порядке. */
internal fun openingOrder(methods: List<PaymentMethod>, primaryId: Int?): List<Int> =
    methods.sortedByDescending { it.id == primaryId }.map { it.id }

/** Способы в порядке [order]; не вошедшие в него — в конце, в исходном порядке. */
internal fun inOrder(methods: List<PaymentMethod>, order: List<Int>): List<PaymentMethod> =
    order.mapNotNull { id -> methods.firstOrNull { it.id == id } } + methods.filter { it.id !in order }

/** Способ оплаты из сведений о платеже; остальные поля — по умолчанию. */
internal fun PaymentMethodInfo.methodOf(): PaymentMethod = PaymentMethod(
    id = id,
    methodType = methodType,
    last4 = last4,
    issuerName = issuerName,
    cardType = cardType,
)

/** Слова диалога отвязки: последний способ, отвязка основного (преемник — первый из оставшихся)
 *  или любого другого. */
internal fun unlinkWords(
    methods: List<PaymentMethod>,
    target: PaymentMethod,
    primaryId: Int?,
    autoRenew: Boolean,
): UnlinkWords {
    val title = "Отвязать «${paymentMethodLabel(target)}»?"
    val rest = methods.filter { it.id != target.id }
    // The successor is the first remaining method in list order.
    val heir = rest.firstOrNull()
    return when {
        // The last-method cases are checked first, because no successor exists for them.
        heir == null && autoRenew -> UnlinkWords(
            title,
            "Это последний способ — ", "автопродление выключится", "."
        )
        heir == null -> UnlinkWords(title, "Это последний способ.")
        target.id == primaryId && autoRenew ->
            UnlinkWords(title, "Автопродление перейдёт на «${paymentMethodLabel(heir)}».")
        target.id == primaryId -> UnlinkWords(title, "Основным станет «${paymentMethodLabel(heir)}».")
        autoRenew -> UnlinkWords(title, "Автопродление не изменится.")
        else -> UnlinkWords(title, "Больше ничего не изменится.")
    }
}

/** Плашка вместо карты, когда способов не осталось; строка о конце подписки — если дата известна. */
internal fun lastUnlinkedNotice(
    autoRenew: Boolean,
    expiresRaw: String?,
    now: Instant = Instant.now(),
    zone: ZoneId = ZoneId.systemDefault(),
): UnlinkedNotice = UnlinkedNotice(
    title = if (autoRenew) "Автопродление выключено" else "Сохранённых способов больше нет",
    text = serverInstant(expiresRaw)?.let { end ->
        val lead = if (end.isAfter(now)) "Подписка закончится " else "Подписка закончилась "
        lead + dayMonth(end, zone) + "."
    },
)

/** Подсказка о добавлении способа под колодой. */
internal fun addMethodText(methods: List<PaymentMethod>): String = if (methods.size == 1) {
    if (methods.any { it.isPrimary }) {
        "Новый способ сохраняется, когда вы им платите: нажмите «Продлить подписку», выберите новый — после оплаты он появится здесь."
    } else {
        "Новый способ сохраняется, когда вы им платите, и заменит «${paymentMethodLabel(methods.first())}» — пока хранится только один способ."
    }
} else {
    "Новый способ сохраняется, когда вы им платите: нажмите «Продлить подписку», выберите новый — после оплаты он появится здесь."
}

/** Состояние платежа на экране по статусу сервера. */
internal fun payStateOf(status: String?): PayState = when (status?.trim()?.lowercase()) {
    "completed", "succeeded" -> PayState.PAID
    "pending", "processing", "waiting_for_capture" -> PayState.PENDING
    "failed", "canceled", "cancelled", "declined" -> PayState.FAILED
    "refund", "refunded" -> PayState.REFUND
    else -> PayState.OTHER
}

/** «Автопродление на год». */
internal fun payTitle(record: PaymentRecord): String {
    // Slot purchases are checked before the auto/manual split.
    if (record.plan == "slots") return "Места для устройств"
    val kind = if (record.isAuto) "Автопродление" else "Подписка"
    return when (record.plan) {
        "year" -> "$kind на год"
        "quarter" -> "$kind на 3 месяца"
        "halfyear" -> "$kind на полгода"
        "month" -> "$kind на месяц"
        else -> if (record.isAuto) "Автопродление" else "Оплата подписки"
    }
}

/** Время платежа в строке истории. */
private val HOUR_MINUTE: DateTimeFormatter = DateTimeFormatter.ofPattern("HH:mm")

/** Модель → элемент ленты платежей. monthKey — для группировки. */
internal fun payRowOf(record: PaymentRecord, zone: ZoneId = ZoneId.systemDefault()): PayRow {
    // An unparsable date gives an empty time text and an empty monthKey, which payMonths groups as
    // "БЕЗ ДАТЫ".
    val instant = serverInstant(record.createdAt)
    val state = payStateOf(record.status)
    return PayRow(
        id = record.id,
        title = payTitle(record),
        whenText = instant?.let { dayMonth(it, zone) + " · " + HOUR_MINUTE.format(it.atZone(zone)) } ?: "",
        amountRub = record.amountRub.roundToInt(),
        state = state,
        note = if (state == PayState.PENDING) "Ждём ответ банка" else null,
        monthKey = instant?.let { MONTH_KEY.format(it.atZone(zone)) }.orEmpty(),
        paidWith = record.paidWith,
    )
}

private val MONTH_KEY: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM")
private val MONTHS = listOf(
    "ЯНВАРЬ", "ФЕВРАЛЬ", "МАРТ", "АПРЕЛЬ", "МАЙ", "ИЮНЬ",
    "ИЮЛЬ", "АВГУСТ", "СЕНТЯБРЬ", "ОКТЯБРЬ", "НОЯБРЬ", "ДЕКАБРЬ",
)
private val MONTHS_OF = listOf(
    "января", "февраля", "марта", "апреля", "мая", "июня",
    "июля", "августа", "сентября", "октября", "ноября", "декабря",
)

/**
 * A key without '-' (including "") or with a month outside 1..12 yields null.
 */
private fun monthOf(key: String): Int? =
    key.substringAfter('-', "").toIntOrNull()?.takeIf { it in 1..12 }

/** Группы по месяцам: подпись «МЕСЯЦ ГОД» (или «БЕЗ ДАТЫ») и сумма оплаченных платежей. */
internal fun payMonths(rows: List<PayRow>): List<PayMonth> =
    rows.groupBy { it.monthKey }.map { (key, group) ->
        val month = monthOf(key)
        val label = if (month != null) "${MONTHS[month - 1]} ${key.substringBefore('-')}" else "БЕЗ ДАТЫ"
        // Only PAID rows count toward the month total. Groups keep the order in which each key
        // first appears in rows.
        PayMonth(key, label, group.filter { it.state == PayState.PAID }.sumOf { it.amountRub }, group)
    }

/** «последние N» (упёрлись в размер страницы) или «всего N» (показано всё). */
internal fun historyCountText(n: Int): String =
    if (n >= HISTORY_PAGE) "последние $n" else "всего $n"

/** Конец ленты: «Последние N платежей — с месяц год» (обрезка) / «Это все
 *  платежи — с месяц год». Месяц старейшей записи с датой из загруженных строк.
 *  null — такой записи нет. */
internal fun historyEndText(rows: List<PayRow>): String? {
    // The last dated row is taken as the oldest, so rows are expected newest first.
    val oldest = rows.lastOrNull { it.monthKey.isNotEmpty() } ?: return null
    val month = monthOf(oldest.monthKey) ?: return null
    val since = "${MONTHS_OF[month - 1]} ${oldest.monthKey.substringBefore('-')}"
    // Reaching the page size means the page was full and older payments may exist.
    return if (rows.size >= HISTORY_PAGE) {
        "Последние ${rows.size} платежей — с $since"
    } else {
        "Это все платежи — с $since"
    }
}

/** Русское множественное число: 1 / 2–4 / прочие, с исключением 11–14. */
private fun ruPlural(n: Int, one: String, few: String, many: String): String {
    // For example, 1 and 21 give one, 2 and 22 give few, and 5, 11, 12 and 112 give many. A
    // negative n yields negative remainders and falls to many.
    val lastDigit = n % 10
    val lastTwo = n % 100
    return when {
        lastDigit == 1 && lastTwo != 11 -> one
        lastDigit in 2..4 && (lastTwo < 10 || lastTwo >= 20) -> few
        else -> many
    }
}

/**
 * Breakpoints are in dp. For example, a 360 dp screen falls in the second band and gets 136.
 */
internal fun heroWidthDp(screenWidthDp: Float): Float = when {
    screenWidthDp < 360f -> 112f
    screenWidthDp < 412f -> 136f
    screenWidthDp < 600f -> 156f
    else -> 176f
}
