/*
 * Serialises the payment trail's lists into newline-separated strings for key-value storage and
 * parses them back. Decoders split on newlines and drop any line that fails to parse, so one
 * corrupt record is skipped instead of losing the list, and a null input yields an empty list.
 * Paid cards are percent-encoded field by field. shownAfter and queueWith build de-duplicated,
 * capped lists to write back, and mmkvTrailCalls adapts MMKV to TrailBoxCalls.
 */
package ru.valvotra.vpn.data.repository

import com.tencent.mmkv.MMKV
import java.net.URLDecoder
import java.net.URLEncoder
import ru.valvotra.vpn.data.model.PaymentMethod

private const val PAYMENT_TRAIL_MMKV_ID = "PAYMENT_TRAIL"

private const val PAYMENT_TRAIL_TAG = "PaymentTrail"

const val PAYMENT_KEYS_MMKV_ID = "PAYMENT_KEYS"

/** Разделитель полей внутри одной записи. */
private const val TRAIL_SEPARATOR = "|"

private const val DEBTS_SEPARATOR = "\n"

private const val PAID_CARD_FIELDS = 6

private fun pct(value: String?): String = URLEncoder.encode(value ?: "", Charsets.UTF_8.name())

/**
 * Null encodes to an empty field, and an empty field decodes back to null, so an absent value and
 * an empty one both come back as null.
 */
private fun unpct(value: String): String? = URLDecoder.decode(value, Charsets.UTF_8.name()).ifEmpty { null }

fun encodeDebts(debts: List<SuccessDebt>): String = debts.joinToString(DEBTS_SEPARATOR) { it.encode() }

fun decodeDebts(raw: String?): List<SuccessDebt> =
    raw?.split(DEBTS_SEPARATOR)?.mapNotNull { SuccessDebt.decode(it) } ?: emptyList()

fun encodeBankQueue(queue: List<PendingBankPayment>): String = queue.joinToString("\n") { it.encode() }

fun decodeBankQueue(raw: String?): List<PendingBankPayment> =
    raw?.split("\n")?.mapNotNull { PendingBankPayment.decode(it) } ?: emptyList()

/**
 * Структурное хранение карт: один запис на строку, 6 полей через `|`,
 * каждое поле percent-encoded UTF-8 → кавычки, `|`, `\n`, юникод картой не просочатся.
 */
fun encodePaidCards(entries: List<PaidCardEntry>): String =
    entries.joinToString("\n") { e ->
        listOf(
            pct(e.paymentId),
            e.atMs.toString(),
            pct(e.card.methodType),
            pct(e.card.last4),
            pct(e.card.issuerName),
            pct(e.card.cardType),
        ).joinToString(TRAIL_SEPARATOR)
    }

fun decodePaidCards(raw: String?): List<PaidCardEntry> =
    raw?.split("\n")?.mapNotNull { decodePaidCard(it) } ?: emptyList()

private fun decodePaidCard(line: String): PaidCardEntry? =
    runCatching {
        val parts = line.split(TRAIL_SEPARATOR)
        // A wrong field count, a missing id or method type, or a non-numeric timestamp rejects the
        // line. Because runCatching is inline, these returns exit decodePaidCard directly. A
        // malformed percent escape also ends up as null.
        if (parts.size != PAID_CARD_FIELDS) return null
        val paymentId = unpct(parts[0]) ?: return null
        val atMs = parts[1].toLongOrNull() ?: return null
        val methodType = unpct(parts[2]) ?: return null
        val card =
            PaymentMethod(
                methodType = methodType,
                last4 = unpct(parts[3]),
                issuerName = unpct(parts[4]),
                cardType = unpct(parts[5]),
            )
        PaidCardEntry(paymentId, atMs, card)
    }.getOrNull()

fun encodeSeatQueue(queue: List<PendingSeatPayment>): String = queue.joinToString("\n") { it.encode() }

fun decodeSeatQueue(raw: String?): List<PendingSeatPayment> =
    raw?.split("\n")?.mapNotNull { PendingSeatPayment.decode(it) } ?: emptyList()

/**
 * Moves paymentId to the end without a duplicate and keeps the newest SHOWN_KEEP ids; for example,
 * [a, b, c] with b gives [a, c, b].
 */
fun shownAfter(shown: List<String>, paymentId: String): List<String> =
    (shown.filter { it != paymentId } + paymentId).takeLast(PaymentTrailStore.SHOWN_KEEP)

/**
 * Drops any entry with the same id, appends the new one and keeps the last BANK_QUEUE_KEEP (3)
 * entries for every type; for example, [x, y, z] plus w gives [y, z, w].
 */
fun <T> queueWith(queue: List<T>, entry: T, idOf: (T) -> String): List<T> =
    (queue.filter { idOf(it) != idOf(entry) } + entry).takeLast(PaymentTrailStore.BANK_QUEUE_KEEP)

/** Вызовы TrailBox поверх MMKV. */
internal fun mmkvTrailCalls(mmkv: MMKV): TrailBoxCalls =
    TrailBoxCalls(
        get = { mmkv.decodeString(it) },
        put = { key, value -> mmkv.encode(key, value) },
        sync = { mmkv.sync() },
        remove = { mmkv.removeValueForKey(it) },
    )
