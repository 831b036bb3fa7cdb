/*
 * Converts a SeatsView to and from two snapshot forms. One is a pipe-delimited string holding only
 * counters, button flags, gift numbers, state and place codes. The other is a JSON object that
 * also carries display text. Both decoders rebuild every row and return null for the whole
 * snapshot if any row fails, a counter is below 1, or the owner row is not exactly one and first.
 * Button flags come back as placeholder id 0, so decoded seats only tell whether a button exists.
 * Decoded views are marked stale.
 */
package ru.valvotra.vpn.ui.compose.subscription

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/*
 * Снапшот состава мест в двух формах: компактная строка (только флаги кнопок,
 * счётчики и коды мест) и приватный JSON (с отображаемыми полями).
 * Любая невалидная ячейка делает декодирование целиком null.
 */

/** Версия строкового формата снапшота. */
private const val SNAPSHOT_VERSION = "1"

/**
 * decodeRow tests the exact codes before the "S" and "P" prefixes. The guest suffix digit is the
 * unlink-button flag.
 */
private const val ROW_OWN = "O"
private const val ROW_GUEST_PLAIN = "G0"
private const val ROW_GUEST_UNLINK = "G1"
private const val ROW_GIFT = "S"
private const val ROW_PROGRAM = "P"

/**
 * Only the JSON form checks these limits; the string form has no row cap.
 */
private const val V2_MAX_ROWS = 64
private const val V2_MAX_TEXT = 64

/**
 * Keeps ':', ',' and '|' out of state values, so the string splits stay unambiguous.
 */
private val STATE_WORD = Regex("[a-z_]{1,24}")

/**
 * Every code is one character, which decodeProgram relies on when it checks body length 2.
 */
private val PLACE_CODES = mapOf(
    ProgramPlace.OWN to "o",
    ProgramPlace.SEAT to "s",
    ProgramPlace.WAITING to "w",
)

/* ───────────────────────────── Строковый формат ──────────────────────────── */

/** Компактная форма списка мест: версия|used|limit|строки мест через запятую. */
fun encodeSeatsSnapshot(view: SeatsView): String {
    // An empty seat list encodes as an empty row part. On decode that part splits to [""], which
    // decodeRow rejects.
    val rows = view.seats.joinToString(",") { seat ->
        when (seat) {
            is Seat.Own -> ROW_OWN
            is Seat.Guest -> if (seat.unlinkId != null) ROW_GUEST_UNLINK else ROW_GUEST_PLAIN
            // хранится только признак кнопки и код места
            is Seat.Program -> ROW_PROGRAM +
                    (if (seat.programId != null) "1" else "0") +
                    PLACE_CODES.getValue(seat.place)
            is Seat.GiftedDays -> {
                // A state that fails STATE_WORD is written as empty and decodes back as null.
                val state = seat.state?.takeIf { it.matches(STATE_WORD) } ?: ""
                // Example: giftedDays 30, leftSeconds null, state "active" and a gift id give
                // "S30::active:1".
                ROW_GIFT + (seat.giftedDays ?: "") + ":" +
                        (seat.leftSeconds ?: "") + ":" +
                        state + ":" +
                        if (seat.giftId != null) "1" else "0"
            }
        }
    }
    // Example: used 2, limit 5 and seats Own and an unlinkable guest give "1|2|5|O,G1".
    return buildString {
        append(SNAPSHOT_VERSION); append('|')
        append(view.used); append('|')
        append(view.limit); append('|')
        append(rows)
    }
}

/** null для любой неполной или невалидной строки; иначе SeatsView(own=true). */
fun decodeSeatsSnapshot(raw: String?): SeatsView? {
    if (raw == null) return null
    val parts = raw.split("|")
    if (parts.size != 4 || parts[0] != SNAPSHOT_VERSION) return null
    val used = parts[1].toIntOrNull() ?: return null
    val limit = parts[2].toIntOrNull() ?: return null
    // Only values below 1 are rejected; used may exceed limit.
    if (used < 1 || limit < 1) return null
    // The return inside the inline map leaves decodeSeatsSnapshot itself, so one bad row nulls the
    // whole result.
    val seats = parts[3].split(",").map { decodeRow(it) ?: return null }
    // ровно одна запись владельца, и она первая
    if (seats.firstOrNull() != Seat.Own || seats.count { it == Seat.Own } != 1) return null
    return SeatsView(seats, used, limit, stale = true)
}

/**
 * Any other text, such as "G" or "G2", yields null.
 */
private fun decodeRow(row: String): Seat? = when {
    row == ROW_OWN -> Seat.Own
    // 0 is only a placeholder marking that the unlink button exists.
    row == ROW_GUEST_UNLINK -> Seat.Guest(deviceId = null, joinedAt = null, unlinkId = 0)
    row == ROW_GUEST_PLAIN -> Seat.Guest(deviceId = null, joinedAt = null)
    row.startsWith(ROW_GIFT) -> decodeGift(row.removePrefix(ROW_GIFT))
    row.startsWith(ROW_PROGRAM) -> decodeProgram(row.removePrefix(ROW_PROGRAM))
    else -> null
}

/** Ячейка программы: [btnFlag '0'|'1'][place-код] («P1s»). */
private fun decodeProgram(body: String): Seat.Program? {
    // Example: "P1s" gives body "1s", so the flag is '1', the place is SEAT and programId is 0.
    if (body.length != 2 || body[0] != '0' && body[0] != '1') return null
    val place = PLACE_CODES.entries.find { it.value == body.substring(1) }?.key ?: return null
    return Seat.Program(programId = if (body[0] == '1') 0 else null, place = place)
}

/** Ячейка подаренных дней: [days]:[leftSeconds]:[state]:[btnFlag]. */
private fun decodeGift(body: String): Seat.GiftedDays? {
    // Example: "30::active:1" splits into ["30", "", "active", "1"]. An extra colon changes the
    // count and fails.
    val parts = body.split(":")
    if (parts.size != 4) return null
    val days = parts[0]; val left = parts[1]; val state = parts[2]; val btn = parts[3]
    if (btn != "1" && btn != "0") return null
    if (state.isNotEmpty() && !state.matches(STATE_WORD)) return null
    return Seat.GiftedDays(
        giftedDays = if (days.isEmpty()) null else (days.toIntOrNull() ?: return null),
        giftId = if (btn == "1") 0 else null, // сам id не хранится, только признак кнопки
        leftSeconds = if (left.isEmpty()) null else (left.toLongOrNull() ?: return null),
        state = state.ifEmpty { null },
    )
}

/* ───────────────────────────── Приватный JSON ────────────────────────────── */

/** null, если счётчики меньше 1 или строк больше V2_MAX_ROWS. */
fun seatsToPrivate(view: SeatsView): JsonElement? {
    // Refuses oversized lists instead of truncating them.
    if (view.used < 1 || view.limit < 1 || view.seats.size > V2_MAX_ROWS) return null
    return buildJsonObject {
        put("used", view.used)
        put("limit", view.limit)
        put("rows", buildJsonArray { view.seats.forEach { add(seatRow(it)) } })
    }
}

/**
 * "k" holds the kind code. Own rows carry nothing else.
 */
private fun seatRow(seat: Seat): JsonObject = buildJsonObject {
    when (seat) {
        Seat.Own -> put("k", "o")
        is Seat.GiftedDays -> {
            put("k", "s")
            put("btn", seat.giftId != null)
            seat.giftedDays?.let { put("days", it) }
            seat.leftSeconds?.let { put("left", it) }
            // An invalid state is omitted rather than written empty.
            seat.state?.takeIf { it.matches(STATE_WORD) }?.let { put("state", it) }
            text("name", seat.modelName); text("model", seat.model)
            text("kind", seat.deviceKind); text("joined", seat.joinedAt)
        }
        is Seat.Guest -> {
            put("k", "g")
            put("btn", seat.unlinkId != null)
            text("name", seat.modelName); text("model", seat.model)
            text("dev", seat.deviceId)
            text("kind", seat.deviceKind); text("joined", seat.joinedAt)
        }
        is Seat.Program -> {
            put("k", "p")
            put("btn", seat.programId != null)
            put("place", PLACE_CODES.getValue(seat.place))
            text("app", seat.appName)
            text("name", seat.modelName); text("model", seat.model)
            text("kind", seat.deviceKind); text("joined", seat.joinedAt)
        }
    }
}

/** Пишет строку, только если она не длиннее V2_MAX_TEXT; иначе поле пропускается. */
private fun JsonObjectBuilder.text(key: String, value: String?) {
    // Example: a 65-character model name is dropped, so decoding yields null for that field.
    if (value != null && value.length <= V2_MAX_TEXT) put(key, value)
}

fun seatsFromPrivate(data: JsonElement): SeatsView? {
    // jsonObject, jsonArray and jsonPrimitive throw on a wrong element shape instead of returning
    // null.
    val o = data.jsonObject
    val used = o["used"]?.jsonPrimitive?.intOrNull ?: return null
    val limit = o["limit"]?.jsonPrimitive?.intOrNull ?: return null
    if (used < 1 || limit < 1) return null
    val rows = o["rows"]?.jsonArray ?: return null
    if (rows.size > V2_MAX_ROWS) return null
    // A null row ends seatsFromPrivate with null through a non-local return.
    val seats = rows.map { seatOf(it.jsonObject) ?: return null }
    // тот же инвариант, что и у строкового формата: ровно один владелец, первым
    if (seats.firstOrNull() != Seat.Own || seats.count { it == Seat.Own } != 1) return null
    return SeatsView(seats, used, limit, stale = true)
}

private fun seatOf(row: JsonObject): Seat? {
    // A missing, false or non-boolean "btn" gives null; only true gives the placeholder 0.
    val btn: Int? = if (row["btn"]?.jsonPrimitive?.booleanOrNull == true) 0 else null
    // JSON null gives null; a number comes back as its text.
    fun s(key: String): String? = row[key]?.jsonPrimitive?.contentOrNull
    // A missing "k" or an unknown kind makes the row null, and so the whole snapshot.
    return when (s("k") ?: return null) {
        "o" -> Seat.Own
        "g" -> Seat.Guest(
            unlinkId = btn, deviceId = s("dev"), joinedAt = s("joined"), model = s("model"),
            modelName = s("name"), deviceKind = s("kind"),
        )
        "s" -> Seat.GiftedDays(
            giftedDays = row["days"]?.jsonPrimitive?.intOrNull,
            giftId = btn,
            leftSeconds = row["left"]?.jsonPrimitive?.longOrNull,
            state = s("state")?.takeIf { it.matches(STATE_WORD) },
            joinedAt = s("joined"), model = s("model"), modelName = s("name"), deviceKind = s("kind"),
        )
        "p" -> Seat.Program(
            programId = btn,
            place = PLACE_CODES.entries.find { (_, code) -> code == s("place") }?.key ?: return null,
            appName = s("app"),
            modelName = s("name"), model = s("model"), deviceKind = s("kind"), joinedAt = s("joined"),
        )
        else -> null
    }
}
