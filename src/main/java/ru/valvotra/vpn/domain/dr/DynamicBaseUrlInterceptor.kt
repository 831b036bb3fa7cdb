/*
 * Sends requests for rewritable hosts to whichever DR base the resolver currently favours, and
 * reports each dial's outcome back to it. Ordinary requests walk the resolver's candidate list
 * from the current winner onward until one answers. At-most-once money POSTs get a single dial on
 * the winner instead. Any response counts as success, including HTTP error statuses; only an
 * IOException counts as a failure. Canceled calls are rethrown without blaming the candidate.
 */
package ru.valvotra.vpn.domain.dr

import java.io.IOException

import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response

class DynamicBaseUrlInterceptor(
    private val resolver: DrEndpointResolver,
) : Interceptor {

    override fun intercept(chain: Interceptor.Chain): Response {
        val original = chain.request()

        if (!resolver.isRewritable(original.url.host)) {
            return chain.proceed(original)
        }

        // Money / at-most-once POST: a single dial on the current winner, never retried on another
        // base, so a failed attempt cannot turn into a second charge.
        if (MoneyPostPolicy.isAtMostOnce(original)) {
            val winner = resolver.currentWinner()
            return try {
                val ok = chain.proceed(rebase(original, winner.baseUrl))
                resolver.reportSuccess(winner)
                ok
            } catch (e: IOException) {
                if (!chain.call().isCanceled()) resolver.reportFailure(winner)
                throw e
            }
        }

        // If the winner is not in the list, indexOfFirst gives -1, which is clamped to 0 so the
        // whole ladder is tried. For example, with candidates [A, B, C] and winner B, only B and
        // then C are dialed.
        val candidates = resolver.candidates()
        val winner = resolver.currentWinner()
        val start = candidates.indexOfFirst {
            it.tier == winner.tier &&
                it.host.equals(winner.host, ignoreCase = true)
        }.coerceAtLeast(0)

        var lastIo: IOException? = null
        for (i in start until candidates.size) {
            val candidate = candidates[i]
            val request = rebase(original, candidate.baseUrl)
            try {
                val response = chain.proceed(request)
                resolver.reportSuccess(candidate)
                return response
            } catch (e: IOException) {
                // Cancellation is the caller's choice, not a host fault, so the candidate is not
                // reported and no further candidates are tried.
                if (chain.call().isCanceled()) throw e
                resolver.reportFailure(candidate)
                lastIo = e
            }
        }
        // This is only reached with a null lastIo when the candidate list is empty.
        throw lastIo ?: IOException("DR ladder exhausted: no rewritable candidate to dial")
    }

    private fun rebase(request: Request, base: HttpUrl): Request {
        val newUrl = request.url.newBuilder()
            .scheme(base.scheme)
            .host(base.host)
            .port(base.port)
            .build()
        return request.newBuilder().url(newUrl).build()
    }
}
