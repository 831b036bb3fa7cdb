package ru.valvotra.vpn.data.net

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import retrofit2.HttpException
import ru.valvotra.vpn.pay.MoneyNotSentException

/**
 * The single reader of server refusals: it turns HTTP error bodies into
 * the server's own words, or null when there is nothing safe to say.
 *
 * Readers with deliberately different error policies:
 *  - [humanReason]: anything that is not an HTTP answer is treated as a
 *    connection problem; an HTTP refusal speaks the server's words, or
 *    [SERVER_SAID_NO] when there are none.
 *  - [chargeRefusal]: 429 and 422 return null; any other 4xx returns the
 *    server's words or [SERVER_SAID_NO]; a 503 speaks only with a message
 *    and a code from [REFUSAL_503_CODES]; everything else returns null.
 *  - [pauseWords]: a 429 carrying the `too_many_requests` code only.
 *
 * Fields read: `error` (a code, or a Cyrillic sentence), `message` and
 * `error_message`. Null is always a legitimate answer.
 */
object ServerRefusal {

    /** A refusal that came with no usable words from the server at all
     *  (no body, or one this reader does not understand). */
    const val SERVER_SAID_NO = "Сервер отказал"

    /** Shown when the failure is not an HTTP answer from the server. */
    const val NO_CONNECTION = "Нет связи с интернетом"

    /** Words for a charge whose outcome could not be confirmed. */
    const val CHARGE_UNKNOWN =
        "Не удалось подтвердить оплату. Не платите ещё раз. Если деньги списались, а срок " +
            "в профиле не обновился за 10 минут — напишите в поддержку."

    private const val SAME_KEY_OTHER_BODY = 422

    // With a message alongside, this code marks the structured pause.
    private const val PAUSE_CODE = "too_many_requests"

    private const val TOO_MANY_REQUESTS = 429
    /**
     * The starting exception counts, so at most seven causes below it are checked.
     */
    private const val MAX_CAUSE_DEPTH = 8

    private val lenient = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /** The only refusal codes the restricted reader believes on a
     *  503 charge. Anything else, including a missing code, stays
     *  silent. */
    private val REFUSAL_503_CODES = setOf("frozen", "payment_system_unavailable")

    /** The server's words for a failed request, [SERVER_SAID_NO] for an
     *  HTTP refusal without words, [NO_CONNECTION] for anything else. */
    fun humanReason(e: Throwable): String {
        // Every non-HTTP throwable lands here, whatever its actual cause.
        if (e !is HttpException) return NO_CONNECTION
        return serverMessage(e) ?: SERVER_SAID_NO
    }

    /** True when the cause chain contains a [MoneyNotSentException].
     *  Depth-bounded, so a cause cycle cannot hang the caller. */
    fun moneyNotSent(e: Throwable): Boolean =
        generateSequence(e) { it.cause }
            .take(MAX_CAUSE_DEPTH)
            .any { it is MoneyNotSentException }

    /**
     * The charge verdict in the server's own words for the cases it
     * can stand behind; null for "say nothing".
     */
    fun chargeRefusal(e: Throwable): String? {
        val http = e as? HttpException ?: return null
        val body = errorBody(http)
        val message = messageOf(body)
        // Branches are tried in order: 429 and 422 must come before the 4xx range, or they would
        // speak the server's message.
        return when (http.code()) {
            // never spoken here, whatever the message
            TOO_MANY_REQUESTS, SAME_KEY_OTHER_BODY -> null
            // other client errors: the server's words, or the generic refusal
            in 400..499 -> message ?: SERVER_SAID_NO
            // 503 speaks only with a message and one of the known codes
            503 -> if (message != null && errorCodeOf(body) in REFUSAL_503_CODES) message else null
            // anything else, gateways included, stays silent
            else -> null
        }
    }

    /**
     * The structured 429 pause's words, or null for everything else.
     */
    fun pauseWords(e: Throwable): String? {
        val http = e as? HttpException ?: return null
        if (http.code() != TOO_MANY_REQUESTS) return null
        val body = errorBody(http)
        // a 429 without this exact code is not the pause
        return messageOf(body).takeIf { errorCodeOf(body) == PAUSE_CODE }
    }

    /** The server's own sentence in the error body, or null. */
    fun serverMessage(e: HttpException): String? = messageOf(errorBody(e))

    /** The `error` code of an HTTP refusal, or null. */
    fun refusalCode(e: Throwable): String? =
        (e as? HttpException)?.let { errorCodeOf(errorBody(it)) }

    /**
     * The error body as text, or null. Never more than MAX_BODY_BYTES
     * is read. Peeks (request + snapshot) instead of string(), so the
     * body stays readable by whoever handles the error next.
     */
    private fun errorBody(e: HttpException): String? = try {
        // request() buffers up to the limit, and the buffer may then hold more; the snapshot is
        // capped, so a 20 000-byte body yields its first 8 192 bytes and a 300-byte body all 300.
        // The snapshot consumes nothing.
        e.response()?.errorBody()?.source()?.let { src ->
            src.request(MAX_BODY_BYTES)
            src.buffer.snapshot(minOf(MAX_BODY_BYTES, src.buffer.size).toInt()).utf8()
        }
    } catch (_: Exception) {
        // Any read failure counts as no body, so callers fall back to SERVER_SAID_NO or to
        // silence.
        null
    }

    /**
     * The machine-readable `error` field of the body, or null.
     */
    fun errorCodeOf(body: String?): String? {
        val obj = try {
            // Valid JSON that is not an object, such as an array, reads as no body, just like a
            // parse failure.
            body?.let { lenient.parseToJsonElement(it) as? JsonObject }
        } catch (_: Exception) {
            null
        }
        return obj?.let { field(it, "error") }
    }

    /**
     * The server's own sentence, if the body carries one, else null.
     * `message` wins, then `error_message`; `error` counts only when it
     * holds Cyrillic text, otherwise it is a code, not words to show.
     */
    fun messageOf(body: String?): String? {
        val obj = try {
            body?.let { lenient.parseToJsonElement(it) as? JsonObject }
        } catch (_: Exception) {
            null
        } ?: return null
        return field(obj, "message")
            ?: field(obj, "error_message")
            ?: field(obj, "error")?.takeIf { text -> text.any { it in '\u0400'..'\u04FF' } }
    }

    /**
     * A JSON null, an object or array, and blank text all count as absent, so {"message":"
     * ","error_message":"Нет"} yields "Нет". Numbers come back as their text, 42 as "42".
     */
    private fun field(obj: JsonObject, key: String): String? =
        (obj[key] as? JsonPrimitive)
            ?.takeUnless { it is JsonNull }
            ?.content?.trim()?.takeIf { it.isNotEmpty() }

    private const val MAX_BODY_BYTES = 8_192L
}
