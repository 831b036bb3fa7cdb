package ru.valvotra.vpn.domain.dr

import okhttp3.Interceptor
import okhttp3.Response

/**
 * Reads `X-Valvotra-DR-Mode` (and, in DR mode, its `history_stale_until` sibling) off
 * every response from a host the [DrEndpointResolver] considers its own and pushes
 * them into [DrModeHeaderState].
 *
 * Responses from other hosts are ignored. A missing or unknown header value is
 * treated as [DrServiceMode.NONE].
 */
class DrModeHeaderInterceptor(
    private val headerState: DrModeHeaderState,
    private val resolver: DrEndpointResolver,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val response = chain.proceed(chain.request())
        // response.request is the last request sent, so this checks the host that actually
        // answered, after redirects.
        if (resolver.isRewritable(response.request.url.host)) {
            val mode = parseMode(response.header(HEADER_DR_MODE))
            // Outside DR mode the stale-until value is cleared, even if the header was sent.
            val historyStaleUntil = if (mode == DrServiceMode.DR) {
                response.header(HEADER_HISTORY_STALE_UNTIL)
            } else {
                null
            }
            // Every response from a resolver-owned host overwrites the state, so a response
            // without the header resets it to NONE.
            headerState.set(mode, historyStaleUntil)
        }
        return response
    }

    /**
     * Matching ignores surrounding whitespace and case; Kotlin's lowercase() is
     * locale-independent.
     */
    private fun parseMode(headerValue: String?): DrServiceMode =
        when (headerValue?.trim()?.lowercase()) {
            MODE_PROXY -> DrServiceMode.PROXY
            MODE_DR -> DrServiceMode.DR
            else -> DrServiceMode.NONE
        }

    companion object {
        const val HEADER_DR_MODE: String = "X-Valvotra-DR-Mode"
        const val HEADER_HISTORY_STALE_UNTIL: String = "history_stale_until"
        const val MODE_PROXY: String = "proxy"
        const val MODE_DR: String = "dr"
    }
}
