/*
 * Decides which requests must be sent at most once, and reads the idempotency key and server
 * feature tokens that allow such requests to be retried.
 */
package ru.valvotra.vpn.domain.dr

import okhttp3.Request

object MoneyPostPolicy {
    /**
     * These are matched exactly against the encoded path, so a trailing slash or a different case
     * does not match.
     */
    val AT_MOST_ONCE_POST_PATHS: Set<String> = setOf(
        "/api/web/payment/create",
        "/api/web/quick-pay",
        "/api/web/slots/quick-pay",
    )

    const val IDEMPOTENCY_KEY_HEADER = "Idempotency-Key"

    fun isAtMostOnce(request: Request): Boolean =
        request.method == "POST" && request.url.encodedPath in AT_MOST_ONCE_POST_PATHS

    /**
     * A blank header counts the same as a missing one.
     */
    fun keyOf(request: Request): String? =
        request.header(IDEMPOTENCY_KEY_HEADER)?.takeIf { it.isNotBlank() }

    fun hasKey(request: Request): Boolean = keyOf(request) != null

    /**
     * All three conditions must hold: a money path, a non-blank key, and server support.
     */
    fun isRetrySafe(request: Request, serverSupportsIdem: Boolean): Boolean =
        isAtMostOnce(request) && hasKey(request) && serverSupportsIdem

    const val IDEM_FEATURE = "idem2"

    const val KEY_BASE_PREFIX = "kdb:"

    /** The value of the single distinct non-blank `kdb:` feature token, or null if there is none or
     *  more than one. */
    fun keyBaseOf(features: Set<String>): String? =
        features.asSequence()
            .filter { it.startsWith(KEY_BASE_PREFIX) }
            .map { it.removePrefix(KEY_BASE_PREFIX) }
            .filter { it.isNotBlank() }
            .distinct()
            .toList()
            .singleOrNull()
}
