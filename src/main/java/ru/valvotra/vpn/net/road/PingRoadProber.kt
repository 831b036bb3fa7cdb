package ru.valvotra.vpn.net.road

import java.io.IOException
import kotlin.coroutines.resume
import kotlinx.coroutines.Job
import kotlinx.coroutines.suspendCancellableCoroutine
import okhttp3.Call
import okhttp3.Callback
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.valvotra.vpn.bootstrap.IpSeedPair
import ru.valvotra.vpn.bootstrap.StaticDns

/**
 * The [RoadProber] of the road service: `GET` [PingAnswer.PATH] on the road's host and port,
 * judged by [PingAnswer]. A `P` road is reached at its pinned address, an `I` road must prove its
 * identity by its pins ([RoadIdentity]). The call is cancelled when the probe is cancelled or when
 * [hold][probe] completes.
 */
class PingRoadProber(private val client: OkHttpClient) : RoadProber {

    override suspend fun probe(road: Road, hold: Job?): ProbeResult {
        val url = HttpUrl.Builder()
            .scheme("https")
            .host(road.host)
            .port(road.port ?: HTTPS_PORT)
            .encodedPath(PingAnswer.PATH)
            .build()
        val request = Request.Builder().url(url)
            .header(RoadInterceptor.ROAD_HEADER, RoadInterceptor.stamp(road))
            .build()
        val call = clientFor(road).newCall(request)
        val released = hold?.invokeOnCompletion { call.cancel() }
        try {
            return suspendCancellableCoroutine { cont ->
                cont.invokeOnCancellation { call.cancel() }
                call.enqueue(object : Callback {
                    override fun onFailure(call: Call, e: IOException) = cont.resume(ProbeResult.Dead(e))

                    override fun onResponse(call: Call, response: Response) {
                        val verdict = try {
                            response.use { judge(road, it) }
                        } catch (e: IOException) {
                            ProbeResult.Dead(e)
                        }
                        cont.resume(verdict)
                    }
                })
            }
        } finally {
            released?.dispose()
        }
    }

    private fun judge(road: Road, response: Response): ProbeResult {
        if (RoadIdentity.needsPin(road) && !RoadIdentity.proven(road.pins, response.handshake)) {
            return ProbeResult.NotUs
        }
        return PingAnswer.judge(response.code, response.body?.string())
    }

    private fun clientFor(road: Road): OkHttpClient {
        val seed = road.ipPin?.takeIf { road.kind == RoadKind.P }?.let { IpSeedPair.ofLiteral(it, road.host) }
            ?: return client
        return client.newBuilder().dns(StaticDns.forSeed(seed)).build()
    }

    private companion object {
        const val HTTPS_PORT = 443
    }
}
