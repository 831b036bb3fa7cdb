package ru.valvotra.vpn.net.road

import java.io.IOException
import java.io.InterruptedIOException
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import ru.valvotra.vpn.domain.dr.MoneyPostPolicy
import ru.valvotra.vpn.net.ReplayPolicy

/**
 * Ведёт вызов к нашим хостам по дороге из [RoadGate]: переписывает адрес
 * запроса на хост дороги, подставляет заголовок [ROAD_HEADER] и сообщает
 * о результате в обоих случаях. При обрыве или ответе шлюза 502/503/504
 * повторяет вызов один раз на актуальной дороге, но только если по
 * [ReplayPolicy] запрос можно выполнить ещё раз; денежные запросы ведёт
 * [MoneyDial]. Запрос не к нашему хосту идёт без изменений.
 */
internal class RoadInterceptor(
    private val gate: RoadGate,
    private val replay: ReplayPolicy = ReplayPolicy,
    private val gatewayRetryDelayMs: Long = DEFAULT_GATEWAY_RETRY_DELAY_MS,
    private val sleep: (Long) -> Unit = Thread::sleep,
    sends: SendStateListener? = null,
    clock: () -> Long = { System.nanoTime() / NANOS_PER_MS },
    private val dials: RoadDials? = null,
) : Interceptor {

    private val money = MoneyDial(
        gate = gate,
        sends = sends,
        sleep = sleep,
        clock = clock,
        dial = ::attempt,
    )

    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        // Requests to other hosts get no road, no header and no reporting.
        if (!gate.isOurHost(request.url.host)) return chain.proceed(request)
        // Отменённый вызов в сеть не выходит
        if (chain.call().isCanceled()) throw IOException("Canceled")
        // Денежные запросы (не больше одного раза) ведёт MoneyDial
        if (MoneyPostPolicy.isAtMostOnce(request)) return money.dial(chain, request)

        // With no road at all, the call fails before any network work.
        var road = gate.roadForCall() ?: throw NoRoadException()
        val replayable = replay.mayReplayOnNewRoad(request)
        val response = try {
            attempt(chain, request, road)
        } catch (e: IOException) {
            val canceled = chain.call().isCanceled()
            gate.reportFailure(road, e, callCanceled = canceled)
            // A failure is reported before deciding on a retry, so a canceled or non-replayable
            // call still counts against its road.
            if (canceled || !replayable) throw e
            // If there is no fresh road, the caller gets the original error.
            road = gate.roadForCall() ?: throw e
            return attemptReporting(chain, request, road)
        }
        if (response.code !in GATEWAY_ERRORS) return response
        // A non-replayable or canceled call gets the gateway error as it is.
        if (!replayable || chain.call().isCanceled()) return response

        // Шлюз ответил ошибкой: после паузы один повтор на актуальной дороге
        // (или на прежней, если новой нет)
        response.close()
        // The first response is closed before chain.proceed runs again, as OkHttp requires before
        // another proceed.
        pause()
        if (chain.call().isCanceled()) throw IOException("Canceled")
        val retryRoad = gate.roadForCall()
        // This is the only repeat: a second gateway error is returned, and a failure here is
        // reported and thrown.
        return attemptReporting(chain, request, retryRoad ?: road)
    }

    /**
     * Одна попытка по дороге: через [RoadDials], если они заданы и взяли
     * работу, иначе напрямую. Успех сообщается в [RoadGate].
     */
    private fun attempt(chain: Interceptor.Chain, original: Request, road: Road): Response {
        // The dialing handle from the gate is closed whether proceed returns or throws.
        val dial = { onReady: () -> Unit ->
            gate.dialing(road, onReady).use { chain.proceed(rebase(original, road)) }
        }
        // When dials is null or returns null, the request is dialed directly, once.
        val response = dials?.attempt(leaveOf(original), dial)
            ?: dial { }
        // Success is reported for any HTTP status, gateway errors included.
        gate.reportSuccess(road)
        return response
    }

    /**
     * Насколько запрос готов уйти на другую дорогу — по шкале [RoadDials]:
     * денежный запрос — только с ключом идемпотентности и лишь до соединения,
     * остальные — как решает [ReplayPolicy].
     */
    private fun leaveOf(request: Request): RoadDials.Leave =
        if (MoneyPostPolicy.isAtMostOnce(request)) {
            if (MoneyPostPolicy.hasKey(request)) RoadDials.Leave.UNCONNECTED
            else RoadDials.Leave.NEVER
        } else if (replay.mayReplayOnNewRoad(request)) {
            RoadDials.Leave.ANY
        } else {
            RoadDials.Leave.NEVER
        }

    /** Попытка по дороге, о провале которой сообщается в [RoadGate]. */
    private fun attemptReporting(chain: Interceptor.Chain, original: Request, road: Road): Response =
        try {
            attempt(chain, original, road)
        } catch (e: IOException) {
            // Cancel state is read at failure time, so the gate can tell a canceled call from a
            // road failure.
            gate.reportFailure(road, e, callCanceled = chain.call().isCanceled())
            throw e
        }

    private fun pause() {
        try {
            sleep(gatewayRetryDelayMs)
        } catch (e: InterruptedException) {
            // The interrupt flag is restored, and the InterruptedIOException carries the interrupt
            // to callers as an IOException.
            Thread.currentThread().interrupt()
            throw InterruptedIOException("interrupted while waiting to repeat a gateway error")
        }
    }

    private fun rebase(request: Request, road: Road): Request {
        // Only scheme, host and port change; path and query are kept, and the port defaults to
        // 443.
        val url = request.url.newBuilder()
            .scheme("https")
            .host(road.host)
            .port(road.port ?: HTTPS_PORT)
            .build()
        return request.newBuilder()
            .url(url)
            .header(ROAD_HEADER, stamp(road))
            .build()
    }

    companion object {
        const val ROAD_HEADER = "X-Valvotra-Road"
        private const val DEFAULT_GATEWAY_RETRY_DELAY_MS = 2_000L
        private const val HTTPS_PORT = 443
        private const val NANOS_PER_MS = 1_000_000L

        /** Ответы шлюза, после которых запрос повторяется. */
        private val GATEWAY_ERRORS = setOf(502, 503, 504)

        /** Как дорога представлена серверу в заголовке [ROAD_HEADER]: `вид:id`. */
        fun stamp(road: Road): String = "${road.kind.name}:".let {
            // For example, kind T with id "abc" gives "T:abc", and id "T:abc" stays "T:abc", so
            // the prefix is never doubled.
            if (road.id.startsWith(it)) road.id else it + road.id
        }
    }
}
