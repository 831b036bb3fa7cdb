/*
 * Maps a send failure to a SendOutcome, carrying ServerRefusal's readable reason. HTTP 429 pauses,
 * and 401 and 408 retry. Other 4xx codes are refused only when ServerRefusal finds a refusal code.
 * Network errors and anything unrecognised retry.
 */
package ru.valvotra.vpn.chat

import java.io.IOException

import kotlinx.serialization.SerializationException

import retrofit2.HttpException

import ru.valvotra.vpn.data.net.ServerRefusal

object SendVerdict {

    fun of(e: Throwable, nowMs: Long): SendOutcome {
        val reason = ServerRefusal.humanReason(e)
        return when {
            e is HttpException -> when (e.code()) {
                TOO_MANY -> SendOutcome.Pause(nowMs + retryAfterMs(e), reason)
                UNAUTHORIZED, REQUEST_TIMEOUT -> SendOutcome.Retry(reason)
                in 400..499 -> if (ServerRefusal.refusalCode(e) != null) {
                    SendOutcome.Refused(reason)
                } else {
                    SendOutcome.Retry(reason)
                }
                else -> SendOutcome.Retry(reason)
            }
            e is IOException -> SendOutcome.Retry(reason)
            // An unreadable response still counts as sent.
            e is SerializationException -> SendOutcome.Sent(emptyList())
            else -> SendOutcome.Retry(reason)
        }
    }

    /**
     * Reads Retry-After as whole seconds. "30" gives 30 000 ms, "0" is raised to 1 000, and "900"
     * is capped at 600 000. A missing or non-numeric value, such as an HTTP date, gives
     * DEFAULT_PAUSE_MS.
     */
    fun retryAfterMs(e: HttpException): Long {
        val seconds = e.response()?.headers()?.get("Retry-After")?.trim()?.toLongOrNull()
        return if (seconds != null) {
            (seconds * 1000).coerceIn(1_000, MAX_PAUSE_MS)
        } else {
            DEFAULT_PAUSE_MS
        }
    }

    const val DEFAULT_PAUSE_MS: Long = 60_000

    const val MAX_PAUSE_MS: Long = 10 * 60 * 1000

    private const val TOO_MANY = 429
    private const val UNAUTHORIZED = 401
    private const val REQUEST_TIMEOUT = 408
}
