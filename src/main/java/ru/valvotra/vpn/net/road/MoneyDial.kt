package ru.valvotra.vpn.net.road

import java.io.IOException
import java.io.InterruptedIOException
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.intOrNull
import okhttp3.HttpUrl
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.Response
import okhttp3.ResponseBody.Companion.toResponseBody
import ru.valvotra.vpn.data.net.ServerRefusal
import ru.valvotra.vpn.domain.dr.MoneyPostPolicy
import ru.valvotra.vpn.pay.MoneyNotSentException

/**
 * Dials one paying call through whatever roads [RoadGate] is willing to offer.
 *
 * A road that refuses at the socket got nowhere near the money and is failed over once.
 * A road that dies *after* sending headers may have moved it, so there is no failing
 * over: the call is settled by its key within [IDEM_WINDOW_MS]. A road that hands back a
 * gateway error had the request answered by somebody in front of the server, so nothing
 * in that answer is something we got to decide about.
 */
internal class MoneyDial(
    private val gate: RoadGate,
    private val sends: SendStateListener?,
    private val sleep: (Long) -> Unit,
    private val clock: () -> Long,
    private val dial: (Interceptor.Chain, Request, Road) -> Response,
) {

    fun dial(chain: Interceptor.Chain, original: Request): Response {
        val key = MoneyPostPolicy.keyOf(original)
        // No road means nothing was sent, so this is reported as money not sent.
        val first = gate.roadForCall() ?: throw MoneyNotSentException(NoRoadException())
        val lost = when (val answer = attempt(chain, original, first)) {
            is Attempt.Answer -> return answered(chain, original, key, answer)
            is Attempt.Lost -> answer
        }
        // A refused socket took no payment, so a fresh road gets a try without anything
        // to settle.
        val lostDirect = if (!lost.sent && key != null) {
            // Only a call with a key gets a second road, and only one.
            val second = gate.roadForCall() ?: throw MoneyNotSentException(lost.error)
            when (val answer = attempt(chain, original, second)) {
                is Attempt.Answer -> return answered(chain, original, key, answer)
                is Attempt.Lost -> answer
            }
        } else {
            lost
        }
        if (!lostDirect.sent) throw MoneyNotSentException(lostDirect.error)
        val base = lostDirect.base
        // Past here the headers left. The call is settled by key only when there is a key, the
        // road's server gave a base and the policy allows a retry; otherwise the error is thrown
        // as it is.
        if (key == null || base == null || !MoneyPostPolicy.isRetrySafe(original, true)) {
            throw lostDirect.error
        }
        return settleByKey(chain, original, key, base, lostDirect.error)
    }

    /**
     * The answer may still need settling: a gateway in front of the server can hand one
     * back that says nothing about the money.
     *
     * @return the road's answer, or the outcome settled by key, with a copy of the
     *   gateway's answer as the fallback.
     */
    private fun answered(
        chain: Interceptor.Chain,
        original: Request,
        key: String?,
        answer: Attempt.Answer,
    ): Response {
        val response = answer.response
        val base = answer.base
        if (key == null || base == null || !MoneyPostPolicy.isRetrySafe(original, true)) {
            return response
        }
        // Only a gateway answer is reopened. The server's own answers, refusals included, are
        // final.
        if (!fromIntermediary(response)) return response
        // Copied before closing, so the answer can still be handed back.
        val kept = try {
            // The copy holds at most MAX_ANSWER_BYTES of the body.
            response.newBuilder().body(response.peekBody(MAX_ANSWER_BYTES)).build()
        } finally {
            response.close()
        }
        return settleByKey(
            chain, original, key, base,
            IOException("HTTP ${response.code} of an intermediary"), kept, answer.road,
        )
    }

    /**
     * Goes back for the outcome of a money call whose answer can no longer be trusted as
     * returned to us.
     *
     * The call is sent again with the same key, at most [MAX_SAME_KEY_REPEATS] times, on
     * roads whose server shares [base]; after that the server is asked by key.
     *
     * @return an answer that settles the call, the outcome asked by key, or the answer we
     *   kept.
     */
    private fun settleByKey(
        chain: Interceptor.Chain,
        original: Request,
        key: String,
        base: String,
        cause: IOException,
        kept: Response? = null,
        shun: Road? = null,
    ): Response {
        val deadline = clock() + IDEM_WINDOW_MS
        var lost = cause
        var oneMore = false
        var tries = 0
        // Stops after MAX_SAME_KEY_REPEATS resends, at the deadline, or once an answer neither
        // settles the call nor came from a gateway.
        while (!oneMore && tries < MAX_SAME_KEY_REPEATS && clock() < deadline) {
            tries++
            val road = gate.roadForCall() ?: break
            // A different server, or one that no longer honours keys, cannot settle this key. The
            // loop leaves, and asking by key checks the base again and gives up.
            if (keyBase(road) != base) break
            // The road whose gateway answered is not asked again.
            if (road == shun) return unsettledNow(kept, lost)
            // The first call counts as attempt 1, so the resends carry 2 and then 3.
            val retried = original.newBuilder().header(ATTEMPT_HEADER, (tries + 1).toString()).build()
            when (val answer = attempt(chain, retried, road)) {
                is Attempt.Answer -> if (settles(answer.response)) {
                    return answer.response
                } else {
                    // Read before closing, because the check peeks at the body.
                    val finished = fromIntermediary(answer.response)
                    answer.response.close()
                    // An answer made by a gateway is not an instruction about the money:
                    // the answer that went missing is still missing.
                    if (finished) return unsettledNow(kept, lost)
                    // An ordinary answer that does not settle ends the resending. What follows is
                    // an ask by key.
                    oneMore = true
                }
                is Attempt.Lost -> {
                    lost = answer.error
                }
            }
        }
        return askByKey(chain, original, key, base, lost, kept)
    }

    /**
     * Asks what became of [key], telling a rejection apart from an outcome that is still
     * pending.
     */
    private fun askByKey(
        chain: Interceptor.Chain,
        original: Request,
        key: String,
        base: String,
        cause: IOException,
        kept: Response?,
    ): Response {
        // The ask keeps the original headers but is a GET with no body and no query, sent to
        // BY_KEY_PATH plus the key.
        val asked = original.newBuilder()
            .url(origin(original.url).newBuilder().addPathSegment(key).build())
            .get()
            .build()
        // This window starts afresh, so resending and then asking can together run for about twice
        // IDEM_WINDOW_MS.
        val deadline = clock() + IDEM_WINDOW_MS
        val roads = linkedSetOf<Road>()
        var lost = cause
        var oneMore = false
        while (clock() < deadline) {
            // Checked every round, because the pauses can outlast a cancel.
            if (chain.call().isCanceled()) throw IOException("Canceled")
            // Looked at before every ask, so the switch or a change of server stops the
            // polling.
            val road = gate.roadForCall()
            // A road that already lost an ask ends the polling if the gate offers it again, so one
            // dead road is not hammered until the deadline.
            if (road == null || keyBase(road) != base || road in roads) break
            val pause = when (val answer = attempt(chain, asked, road)) {
                is Attempt.Lost -> {
                    lost = answer.error
                    roads += road
                    0L
                }
                is Attempt.Answer -> {
                    // Believing a gateway here means believing somebody's reading of our money.
                    if (fromIntermediary(answer.response)) {
                        answer.response.close()
                        return unsettledNow(kept, lost)
                    }
                    val status = answer.response.code
                    when (val verdict = judge(answer.response, original)) {
                        is ByKey.Done -> return verdict.response
                        // The server does not know the key, and the code takes that as the money
                        // never having moved.
                        ByKey.Unknown -> throw MoneyNotSentException(lost)
                        is ByKey.Pending -> verdict.retryAfterMs ?: POLL_PAUSE_MS
                        ByKey.NotAnAnswer -> {
                            // A 5xx to the ask knows nothing of the payment either way, so the
                            // ask is tried again once before the matter is given up.
                            if (status in SERVER_ERRORS && !oneMore) {
                                oneMore = true
                                0L
                            } else {
                                return unsettledNow(kept, lost)
                            }
                        }
                    }
                }
            }
            if (pause <= 0L) continue
            // A pause that would run past the deadline ends the polling instead. For example, with
            // 2 s left, a 3 s pause stops here.
            if (clock() + pause >= deadline) break
            this.pause(pause)
        }
        return unsettledNow(kept, lost)
    }

    private fun origin(url: HttpUrl): HttpUrl = url.newBuilder()
        .encodedPath(BY_KEY_PATH)
        .query(null)
        .build()

    /**
     * Whether the answer in hand came from a gateway in front of the server instead of
     * from it: a gateway status without a refusal of ours in the body.
     *
     * The body has to be peeked rather than read, because a body may be taken only once.
     */
    private fun fromIntermediary(response: Response): Boolean =
        response.code in GATEWAY_ERRORS && ServerRefusal.messageOf(peek(response)) == null

    /** Keeps an answer nobody can verify when there is nothing better, otherwise admits it lost it. */
    private fun unsettledNow(kept: Response?, last: IOException): Response =
        kept ?: throw last

    /**
     * Whether this answer does away with the need to learn anything more: a replayed
     * answer, a 422, or a 409 whose error code is [IDEM_VOID].
     *
     * The body is only peeked on a 409.
     */
    private fun settles(response: Response): Boolean = when {
        response.header(REPLAYED_HEADER) == "true" -> true
        response.code == HTTP_UNPROCESSABLE -> true
        response.code != HTTP_CONFLICT -> false
        else -> ServerRefusal.errorCodeOf(peek(response)) == IDEM_VOID
    }

    /** Peeks at most [MAX_REFUSAL_BYTES] of the body, or null when it cannot be read. */
    private fun peek(response: Response): String? =
        runCatching { response.peekBody(MAX_REFUSAL_BYTES).string() }.getOrNull()

    private fun attempt(chain: Interceptor.Chain, request: Request, road: Road): Attempt {
        val mark = sends?.headersStarted(chain.call())
        // The base is read before dialling, so the attempt reports the base that held when it was
        // sent.
        val base = keyBase(road)
        return try {
            Attempt.Answer(dial.invoke(chain, request, road), base, road)
        } catch (e: IOException) {
            // The gate is told whether the call was cancelled; a cancel is not failed over.
            val cancelled = chain.call().isCanceled()
            // The failure reaches the gate before a cancel is rethrown, so the road is marked
            // either way.
            gate.reportFailure(road, e, cancelled)
            if (cancelled) throw e
            // Counted as unsent only when the listener's count could be read both times and has
            // not grown, e.g. a mark of 3 that is still 3 after the failure. A count of 4, or no
            // count at all, is taken as headers having left.
            val sent = mark == null || sends?.headersStarted(chain.call())?.let { it > mark } != false
            Attempt.Lost(e, sent, base)
        }
    }

    /**
     * @return the key base the gate honours on [road]. Null when the switch has taken the
     *   feature from us or the road's server does not offer idem2.
     */
    private fun keyBase(road: Road): String? {
        if (gate.isSwitchedOff(RoadSwitch.IDEM_MONEY)) return null
        val features = gate.serverFeatures(road)
        return if ("idem2" in features) MoneyPostPolicy.keyBaseOf(features) else null
    }

    private fun judge(response: Response, original: Request): ByKey {
        return response.use {
            if (it.code != HTTP_OK && it.code != HTTP_ACCEPTED) return ByKey.NotAnAnswer
            val json = runCatching { it.peekBody(MAX_ANSWER_BYTES).string() }.getOrNull()
                ?: return ByKey.NotAnAnswer
            val root = runCatching { JSON.parseToJsonElement(json) }.getOrNull() as? JsonObject
                ?: return ByKey.NotAnAnswer
            return when ((root["state"] as? JsonPrimitive)?.takeIf(JsonPrimitive::isString)?.content) {
                "pending" -> ByKey.Pending(retryAfterMs(it))
                "unknown" -> ByKey.Unknown
                "done" -> {
                    // Only a status in 100..599 is accepted. Anything else counts as no answer.
                    val status = (root["status"] as? JsonPrimitive)?.intOrNull?.takeIf { it in STATUS_RANGE }
                        ?: return ByKey.NotAnAnswer
                    val body = root["body"] ?: return ByKey.NotAnAnswer
                    ByKey.Done(
                        Response.Builder()
                            .request(original)
                            .protocol(it.protocol)
                            .code(status)
                            .message("by-key")
                            .body(body.toString().toResponseBody(JSON_TYPE))
                            .build(),
                    )
                }
                else -> ByKey.NotAnAnswer
            }
        }
    }

    private fun retryAfterMs(response: Response): Long? {
        // Only the delta-seconds form is read, and a date gives null and so the default pause. "0"
        // becomes 1000 ms, and "120" is cut to 5000 ms.
        val secs = response.header("Retry-After")?.trim()?.toLongOrNull() ?: return null
        return secs.coerceIn(RETRY_AFTER_RANGE_S) * MS_PER_S
    }

    private fun pause(ms: Long) {
        try {
            sleep(ms)
        } catch (e: InterruptedException) {
            // The interrupt flag is set again, and the wait ends as an IOException so that it
            // travels the chain like any other network failure.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("interrupted while waiting for the money outcome")
        }
    }

    private sealed interface Attempt {
        class Answer(val response: Response, val base: String?, val road: Road) : Attempt
        class Lost(val error: IOException, val sent: Boolean, val base: String?) : Attempt
    }

    private sealed interface ByKey {
        class Done(val response: Response) : ByKey
        class Pending(val retryAfterMs: Long?) : ByKey
        data object Unknown : ByKey
        data object NotAnAnswer : ByKey
    }

    companion object {
        const val ATTEMPT_HEADER = "Idempotency-Attempt"
        const val REPLAYED_HEADER = "Idempotent-Replayed"
        const val BY_KEY_PATH = "/api/web/payment/by-key"

        const val MAX_SAME_KEY_REPEATS = 2
        const val MAX_SERVER_ERROR_REPEATS = 1
        const val IDEM_WINDOW_MS = 30_000L
        const val POLL_PAUSE_MS = 3_000L

        /** Error code of a 409 that settles the call. */
        private const val IDEM_VOID = "idem_void"
        private const val HTTP_OK = 200
        private const val HTTP_ACCEPTED = 202
        private const val HTTP_CONFLICT = 409
        private const val HTTP_UNPROCESSABLE = 422

        private const val MAX_REFUSAL_BYTES = 8L * 1024

        private const val MAX_ANSWER_BYTES = 64L * 1024

        private const val MS_PER_S = 1_000L
        private val RETRY_AFTER_RANGE_S = 1L..5L
        private val STATUS_RANGE = 100..599

        private val SERVER_ERRORS = 500..599

        /** Statuses a gateway in front of the server may answer with. */
        private val GATEWAY_ERRORS = setOf(502, 503, 504)

        private val JSON_TYPE = "application/json".toMediaType()
        private val JSON = Json { ignoreUnknownKeys = true }
    }
}
