/*
 * Builds the subscription card's seat list and the short Russian texts shown for seats, gifts,
 * linked programs, payment methods and slot actions. buildSeats turns shared-device rows into
 * typed seats: the owner's seat first, then placed rows sorted by join time, then waiting
 * programs, with empty gift seats covering any used count the rows do not explain. Most helpers
 * follow one pattern: trim, drop blanks, parse with parseFlexibleDate, and fall back to a fixed
 * phrase when a value is missing. cardControlOf packs the seats, payment-method labels and
 * callbacks into one CardControl, but only for an active subscription that is not shared.
 */
package ru.valvotra.vpn.ui.compose.subscription

import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.data.model.SharedDeviceInfo
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.planIdToLabel
import ru.valvotra.vpn.ui.compose.utils.parseFlexibleDate

/**
 * Example: devicesUsed 4, with one guest row and one program row whose seat is "waiting". Only the
 * guest takes a seat, so missing = 4 - 1 - 1 = 2 and two empty gift seats are appended. A
 * devicesUsed of 0 would give a negative count, which is clamped to 0.
 */
internal fun buildSeats(
    shared: List<SharedDeviceInfo>,
    devicesUsed: Int,
    devicesLimit: Int,
    ceiling: Int = DEFAULT_DEVICES_MAX,
    unlinked: List<SharedDeviceInfo> = emptyList()
): SeatsView {
    // Used seats beyond the owner's own seat and the listed rows are shown as anonymous gift seats.
    val missing = (devicesUsed - 1 - shared.count { takesSeat(it) }).coerceAtLeast(0)
    // Waiting programs are kept apart so they always come after every placed row, whatever their
    // join dates.
    val waiting = ArrayList<Seat.Program>()
    val rows = buildList<Seat> {
        for (info in shared) {
            // Only "program" and "stack" are special kinds. Any other value, including null,
            // becomes a Guest, whose unlink id is kept only when canUnlink is true.
            when (info.kind) {
                "program" -> {
                    val program = programOf(info)
                    // Programs placed OWN or SEAT are listed with the other rows.
                    if (program.place == ProgramPlace.WAITING) waiting.add(program) else add(program)
                }
                "stack" -> add(
                    Seat.GiftedDays(
                        info.joinedAt,
                        info.giftedDays,
                        info.giftId,
                        info.giftLeftSeconds,
                        info.giftState,
                        info.giftWords?.trim()?.takeIf { it.isNotEmpty() },
                        info.modelName,
                        info.model,
                        info.deviceKind
                    )
                )
                else -> add(
                    Seat.Guest(
                        info.deviceId,
                        info.joinedAt,
                        info.model,
                        info.lastSeenAt,
                        info.unlinkId.takeIf { info.canUnlink },
                        info.modelName,
                        info.deviceKind
                    )
                )
            }
        }
        // These padding seats go through byJoined together with the real rows.
        repeat(missing) { add(Seat.GiftedDays()) }
    }
    // The final order is the owner's seat, then sorted rows, then sorted waiting programs. The
    // unlinked list is built separately from its own input.
    return SeatsView(
        listOf<Seat>(Seat.Own) + byJoined(rows) + byJoined(waiting),
        devicesUsed,
        devicesLimit,
        ceiling = ceiling,
        unlinked = unlinkedProgramsOf(unlinked)
    )
}

/**
 * The owner's seat has no date. Blank or unparsable strings also give null.
 */
private fun joinedOf(seat: Seat): Instant? {
    val raw = when (seat) {
        Seat.Own -> null
        is Seat.Guest -> seat.joinedAt
        is Seat.GiftedDays -> seat.joinedAt
        is Seat.Program -> seat.joinedAt
    }
    return raw?.trim()?.takeIf { it.isNotEmpty() }?.let(::parseFlexibleDate)
}

/**
 * Dated rows come first, oldest first, followed by undated rows in their input order. For example,
 * dates [B, none, A] with A earlier give [A, B, none].
 */
private fun <T : Seat> byJoined(rows: List<T>): List<T> =
    rows.mapNotNull { row -> joinedOf(row)?.let { row to it } }
        .sortedBy { it.second }
        .map { it.first } +
        rows.filter { joinedOf(it) == null }

/**
 * Matching ignores case and surrounding spaces, so " Waiting " gives WAITING. Null and any
 * unrecognized value count as SEAT.
 */
internal fun programPlaceOf(seat: String?): ProgramPlace =
    when (seat?.trim()?.lowercase(java.util.Locale.ROOT)) {
        "own" -> ProgramPlace.OWN
        "waiting" -> ProgramPlace.WAITING
        else -> ProgramPlace.SEAT
    }

/**
 * Non-program rows always count. Program rows count only when placed SEAT, so own and waiting
 * programs do not reduce the missing count in buildSeats.
 */
private fun takesSeat(row: SharedDeviceInfo): Boolean = row.kind != "program" || programPlaceOf(row.seat) == ProgramPlace.SEAT

/**
 * programId is null whenever canUnlink is false, and a blank app name becomes null.
 */
private fun programOf(row: SharedDeviceInfo): Seat.Program = Seat.Program(
    programId = row.programId.takeIf { row.canUnlink },
    appName = row.appName?.trim()?.takeIf { it.isNotEmpty() },
    modelName = row.modelName,
    model = row.model,
    deviceKind = row.deviceKind,
    joinedAt = row.joinedAt,
    place = programPlaceOf(row.seat)
)

/**
 * modelName is preferred over model. For example, app "X", a blank modelName and model "Pixel"
 * give "X · Pixel".
 */
internal fun programTitle(appName: String?, modelName: String?, model: String?): String {
    val app = appName?.trim()?.takeIf { it.isNotEmpty() }
    val device = modelName?.trim()?.takeIf { it.isNotEmpty() } ?: model?.trim()?.takeIf { it.isNotEmpty() }
    return when {
        app != null && device != null -> "$app · $device"
        app != null -> app
        device != null -> device
        else -> PROGRAM_UNKNOWN_TITLE
    }
}

/**
 * Waiting programs get a fixed subtitle. Others show the join date, or a link phrase when the date
 * is missing or unparsable.
 */
internal fun programSubtitle(program: Seat.Program): String = when (program.place) {
    ProgramPlace.WAITING -> PROGRAM_WAITING_SUBTITLE
    else -> formatSeatDate(program.joinedAt)?.let { "подключён $it" } ?: "подключён по ссылке"
}
/**
 * Rows without a programId are dropped. Dated rows are sorted newest first, unlike byJoined, and
 * undated rows follow in input order.
 */
internal fun unlinkedProgramsOf(rows: List<SharedDeviceInfo>): List<UnlinkedProgram> {
    val programs = rows.mapNotNull { row ->
        val programId = row.programId ?: return@mapNotNull null
        UnlinkedProgram(
            programId = programId,
            appName = row.appName?.trim()?.takeIf { it.isNotEmpty() },
            modelName = row.modelName,
            model = row.model,
            deviceKind = row.deviceKind,
            unlinkedAt = row.unlinkedAt,
            canRestore = row.canRestore,
            canHide = row.canHide
        )
    }
    return programs
        .mapNotNull { program -> unlinkedMoment(program)?.let { program to it } }
        .sortedByDescending { it.second }
        .map { it.first } +
        programs.filter { unlinkedMoment(it) == null }
}

private fun unlinkedMoment(program: UnlinkedProgram): Instant? =
    program.unlinkedAt?.trim()?.takeIf { it.isNotEmpty() }?.let(::parseFlexibleDate)

internal fun unlinkedSubtitle(unlinkedAt: String?): String {
    val date = formatSeatDate(unlinkedAt)
    return if (date != null) "отвязан $date" else "отвязан"
}
/**
 * The three guestTitle overloads form a fallback chain: modelName, then model, then "Гость ·
 * deviceId", then plain "Гость".
 */
internal fun guestTitle(deviceId: String?): String {
    val tail = deviceId?.trim()?.takeIf { it.isNotEmpty() }
    return if (tail != null) "Гость · $tail" else "Гость"
}

internal fun guestTitle(model: String?, deviceId: String?): String =
    model?.trim()?.takeIf { it.isNotEmpty() } ?: guestTitle(deviceId)

internal fun guestTitle(modelName: String?, model: String?, deviceId: String?): String =
    modelName?.trim()?.takeIf { it.isNotEmpty() } ?: guestTitle(model, deviceId)

internal fun guestSubtitle(joinedAt: String?): String {
    val date = formatSeatDate(joinedAt)
    return if (date != null) "подключён $date" else "подключён по вашему коду"
}

/**
 * now defaults to the current instant; passing a value fixes the reference time. The online part
 * is omitted when lastSeenLabel returns null.
 */
internal fun guestSubtitle(joinedAt: String?, lastSeenAt: String?, now: Instant = Instant.now()): String {
    val head = guestSubtitle(joinedAt)
    return lastSeenLabel(lastSeenAt, now)?.let { "$head · в сети $it" } ?: head
}

/**
 * Example: 90 minutes ago gives "1 ч назад", and 3000 minutes gives "2 дн назад". A future time
 * yields negative minutes and falls into "только что". After a week, the UTC date is shown
 * instead.
 */
internal fun lastSeenLabel(lastSeenAt: String?, now: Instant = Instant.now()): String? {
    val raw = lastSeenAt?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val seen = parseFlexibleDate(raw) ?: return null
    val minutes = Duration.between(seen, now).toMinutes()
    return when {
        minutes < 10 -> "только что"
        minutes < 60 -> "$minutes мин назад"
        minutes < 24 * 60 -> "${minutes / 60} ч назад"
        minutes < 7 * 24 * 60 -> "${minutes / (24 * 60)} дн назад"
        else -> formatShortDate(raw)
    }
}

/**
 * Formats the date in UTC, while formatSeatDate uses the device zone. The same instant near
 * midnight can therefore show different days.
 */
internal fun formatShortDate(raw: String?): String? {
    val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val instant = parseFlexibleDate(trimmed) ?: return null
    return DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneOffset.UTC).format(instant)
}

internal fun formatSeatDate(raw: String?): String? {
    val trimmed = raw?.trim()?.takeIf { it.isNotEmpty() } ?: return null
    val instant = parseFlexibleDate(trimmed) ?: return null
    return DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneId.systemDefault()).format(instant)
}

/**
 * Example: bank_card, last4 "1234" and cardType "MasterCard" give "Карта MasterCard ··1234", plus
 * the bank suffix if the issuer is recognized. SBP never shows digits, and SberPay and T-Pay
 * ignore the card type and bank.
 */
internal fun paymentMethodLabel(
    methodType: String?,
    last4: String?,
    cardType: String? = null,
    issuer: String? = null
): String {
    val digits = known(last4)
    val mask = digits?.let { " ··$it" }.orEmpty()
    val bank = bankFromIssuer(issuer)?.let { " · ${it.name}" }.orEmpty()
    return when (methodType) {
        "bank_card" -> "Карта" + (known(cardType)?.let { " $it" }.orEmpty()) + mask + bank
        "sberbank" -> "SberPay$mask"
        "tinkoff_bank" -> "T-Pay$mask"
        "sbp" -> "СБП$bank"
        else -> "Способ оплаты$mask$bank"
    }
}

/**
 * SBP never gets a mask. A card with an unknown type is labeled "Карта".
 */
internal fun methodShortOf(method: PaymentMethodInfo?): MethodShort? {
    if (method == null) return null
    val label = when (method.methodType) {
        "bank_card" -> known(method.cardType) ?: "Карта"
        "sberbank" -> "SberPay"
        "tinkoff_bank" -> "T-Pay"
        "sbp" -> "СБП"
        else -> "Способ оплаты"
    }
    val mask = if (method.methodType == "sbp") null else known(method.last4)?.let { "··$it" }
    return MethodShort(label, mask)
}

/**
 * The mark is set only when no bank is resolved or the resolved bank's code is OTHER.
 */
internal fun methodThumbOf(method: PaymentMethodInfo?): MethodThumb? {
    method ?: return null
    val bank = bankOf(method.methodType, method.issuerName)
    return MethodThumb(
        face = savedFace(method.methodType, bank),
        mark = if (bank == null || bank.code == BankCode.OTHER) markOf(method.methodType) else null
    )
}

internal fun paymentMethodLabel(method: PaymentMethodInfo?): String? =
    method?.let { paymentMethodLabel(it.methodType, it.last4, it.cardType, it.issuerName) }

internal fun paymentMethodLabel(method: PaymentMethod): String =
    paymentMethodLabel(method.methodType, methodDigits(method), method.cardType, method.issuerName)

/**
 * When last4 is not known, the digits come from the title. For example, "Card ••••5678" yields
 * "5678"; a title with no mask run yields null.
 */
internal fun methodDigits(method: PaymentMethod): String? =
    known(method.last4) ?: known(method.title)?.let { TITLE_MASK.find(it)?.groupValues?.get(1) }

private val TITLE_MASK = Regex("""[*•·]+\s*(\d{4})\b""")

private val NOT_DATA = setOf("null", "none", "unknown")

/**
 * Trims the value and rejects blanks and placeholder words regardless of case. For example, "NULL"
 * gives null and " 1234 " gives "1234".
 */
internal fun known(value: String?): String? {
    val trimmed = value?.trim().orEmpty()
    if (trimmed.isEmpty() || trimmed.lowercase(java.util.Locale.ROOT) in NOT_DATA) return null
    return trimmed
}

private const val MINUTES_JUST_NOW = 10L

private const val MINUTES_IN_HOUR = 60L

private const val MINUTES_IN_DAY = 24 * 60L

private const val MINUTES_IN_WEEK = 7 * MINUTES_IN_DAY
/**
 * Returns null unless the subscription is active, present and not shared, and seats is present.
 * The three method fields are all derived from paymentMethod, and every other argument passes
 * through unchanged.
 */
internal fun cardControlOf(
    subscription: SubscriptionInfo?,
    isActive: Boolean,
    seats: SeatsView?,
    paymentMethod: PaymentMethodInfo?,
    autoRenew: Boolean,
    renewalPrice: Int?,
    onOpenPaymentMethods: () -> Unit,
    unlinkingDeviceId: Int? = null,
    deviceUnlinkError: String? = null,
    onUnlinkDevice: (Int) -> Unit = {},
    onDismissUnlinkError: () -> Unit = {},
    unlinkingProgramId: Int? = null,
    onUnlinkProgram: (Int) -> Unit = {},
    slotFromPrice: Int? = null,
    onSlotAction: (SlotAction) -> Unit = {},
    unlinkingGiftId: Int? = null,
    giftNote: GiftNote? = null,
    onUnlinkGift: (Seat.GiftedDays) -> Unit = {},
    onDismissGiftNote: () -> Unit = {},
    onOpenSupport: () -> Unit = {},
    seatsNote: String? = null,
    onStaleSeatTap: () -> Unit = {},
    relinkingProgramId: Int? = null,
    onRestoreProgram: (Int) -> Unit = {},
    onHideProgram: (Int) -> Unit = {}
): CardControl? =
    if (isActive && subscription != null && !subscription.isShared && seats != null) {
        CardControl(
            seats = seats,
            planLabel = planIdToLabel(subscription.plan),
            renewalPrice = renewalPrice,
            methodLabel = paymentMethodLabel(paymentMethod),
            methodThumb = methodThumbOf(paymentMethod),
            methodShort = methodShortOf(paymentMethod),
            autoRenew = autoRenew,
            onOpenPaymentMethods = onOpenPaymentMethods,
            unlinkingDeviceId = unlinkingDeviceId,
            deviceUnlinkError = deviceUnlinkError,
            onUnlinkDevice = onUnlinkDevice,
            onDismissUnlinkError = onDismissUnlinkError,
            unlinkingProgramId = unlinkingProgramId,
            onUnlinkProgram = onUnlinkProgram,
            slotFromPrice = slotFromPrice,
            onSlotAction = onSlotAction,
            unlinkingGiftId = unlinkingGiftId,
            giftNote = giftNote,
            onUnlinkGift = onUnlinkGift,
            onDismissGiftNote = onDismissGiftNote,
            onOpenSupport = onOpenSupport,
            seatsNote = seatsNote,
            onStaleSeatTap = onStaleSeatTap,
            relinkingProgramId = relinkingProgramId,
            onRestoreProgram = onRestoreProgram,
            onHideProgram = onHideProgram
        )
    } else {
        null
    }

/**
 * Null or any value outside 1..20 falls back to the default. For example, 25 gives 10 and 0 gives
 * 10.
 */
internal fun devicesCeilingOf(raw: Int?): Int = raw?.takeIf { it in 1..20 } ?: DEFAULT_DEVICES_MAX
/**
 * No action is offered once the limit has reached the ceiling. Example for overflow: limit 3, used
 * 5, ceiling 10 gives target 5 and over 2.
 */
internal fun slotActionOf(seats: SeatsView): SlotAction? = when {
    seats.limit >= seats.ceiling -> null
    // Without overflow, the next seat is offered. For example, limit 3 and ceiling 10 give AddSeat
    // with target 4.
    seats.isOverflow -> SlotAction.PayOverflow(
        target = seats.used.coerceAtMost(seats.ceiling),
        over = seats.used - seats.limit
    )
    else -> SlotAction.AddSeat(target = seats.limit + 1, free = seats.free)
}

/**
 * Russian plural rule: 1 and 21 give "место"; 2–4 and 22 give "места"; 5 and 11–14 give "мест".
 */
internal fun slotWord(n: Int): String {
    val tens = n % 100
    val ones = n % 10
    val word = when {
        ones == 1 && tens != 11 -> "место"
        ones in 2..4 && tens !in 10..19 -> "места"
        else -> "мест"
    }

    return "$n $word"
}
/**
 * Zero or negative days are treated as missing, and the date is formatted in UTC.
 */
internal fun giftedSubtitle(joinedAt: String?, giftedDays: Int?): String {
    val date = formatShortDate(joinedAt)
    val days = giftedDays?.takeIf { it > 0 }?.let { "$it ${dayWord(it)}" }
    return when {
        days != null && date != null -> "друг получил $days · $date"
        days != null -> "друг получил $days"
        date != null -> "друг получил дни по коду · $date"
        else -> "место занято подарком по коду"
    }
}

/**
 * Checks run in order: no giftId uses the older subtitle; manual state or unknown seconds use the
 * server words or the support text; then inactive, then exhausted. For example, 200000 s of 30
 * days give "осталось 2 дн. из 30 дн.".
 */
internal fun giftSubtitle(seat: Seat.GiftedDays): String {
    if (seat.giftId == null) return giftedSubtitle(seat.joinedAt, seat.giftedDays)
    val left = seat.leftSeconds
    if (seat.state == "manual" || left == null) return seat.words ?: GIFT_MANUAL_SUBTITLE
    if (seat.state == "inactive") return "подписка друга неактивна"
    if (left <= 0) return "друг израсходовал подарок"
    val text = giftLeftText(left)
    val of = seat.giftedDays?.takeIf { it > 0 }?.let { " из $it дн." }.orEmpty()
    return "осталось $text$of"
}

/**
 * Two days or more are shown in whole days. From one hour up to two days the value is shown in
 * hours, so 129600 s gives "36 ч".
 */
internal fun giftLeftText(seconds: Long): String = when {
    seconds <= 0 -> "0 дн."
    seconds >= 2 * DAY_SECONDS -> "${seconds / DAY_SECONDS} дн."
    seconds >= HOUR_SECONDS -> "${seconds / HOUR_SECONDS} ч"
    else -> "меньше часа"
}

/**
 * Matches giftSubtitle's manual branch, so any seat showing the support-only text cannot be
 * unlinked here.
 */
internal fun giftCanUnlink(seat: Seat.GiftedDays): Boolean =
    seat.giftId != null && seat.leftSeconds != null && seat.state != "manual"

/**
 * Unknown seconds count as zero, which gives the longer label that mentions freeing the seat.
 */
internal fun giftButtonLabel(seat: Seat.GiftedDays): String =
    if ((seat.leftSeconds ?: 0L) > 0L) "Отвязать" else "Отвязать (освободить место)"

/**
 * Uses the same plural rule as slotWord.
 */
internal fun dayWord(n: Int): String {
    val tens = n % 100
    val ones = n % 10

    return when {
        ones == 1 && tens != 11 -> "день"
        ones in 2..4 && tens !in 10..19 -> "дня"
        else -> "дней"
    }
}
/**
 * The ceiling used by buildSeats by default and by devicesCeilingOf for invalid input.
 */
internal const val DEFAULT_DEVICES_MAX = 10

private const val DAY_SECONDS = 86_400L

private const val HOUR_SECONDS = 3_600L

private const val GIFT_MANUAL_SUBTITLE = "отвязать можно только через поддержку"

internal const val PROGRAM_UNKNOWN_TITLE = "Программа"

internal const val PROGRAM_WAITING_SUBTITLE = "ждёт места"

internal const val UNLINKED_WORD = "отвязан"
