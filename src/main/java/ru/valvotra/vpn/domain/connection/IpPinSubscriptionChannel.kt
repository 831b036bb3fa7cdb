package ru.valvotra.vpn.domain.connection

import android.util.Log
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.valvotra.vpn.bootstrap.ControlPlane
import ru.valvotra.vpn.bootstrap.IpSeedPair
import ru.valvotra.vpn.bootstrap.StaticDns
import ru.valvotra.vpn.bootstrap.TlsVerifierPolicy

/**
 * Control-plane `/sub` channel: the identical request issued sequentially to every control plane,
 * over a client whose DNS is pinned to the plane's literal-IP seed when it has one (SNI, Host and
 * certificate validation still bind the control-plane domain), returning the first non-blank 200 body.
 * On a total miss it returns null and the caller keeps its current offline cache.
 */
class IpPinSubscriptionChannel(
    private val client: OkHttpClient,
    private val controlPlanes: List<ControlPlane>,
    private val userAgent: String = DEFAULT_USER_AGENT,
) {

    /** The control-plane's parsed IP-pin as an [IpSeedPair], or null when it has no valid literal pin. */
    internal fun seedFor(cp: ControlPlane): IpSeedPair? = IpSeedPair.ofLiteral(cp.ipPin, cp.host)

    /** Every control-plane's parsed [IpSeedPair]; planes without a valid pin are skipped. */
    internal fun seeds(): List<IpSeedPair> =
        controlPlanes.mapNotNull { seedFor(it) }

    /** A derived client for [pair] with [StaticDns] installed, so TCP dials the pin's literal IP. */
    internal fun seedClient(pair: IpSeedPair): OkHttpClient =
        client.newBuilder().dns(StaticDns.forSeed(pair)).applyHostFailoverHardening().build()

    /** [client] with only the per-hop hardening applied and no static-IP seed. */
    internal fun normalDnsClient(): OkHttpClient =
        client.newBuilder().applyHostFailoverHardening().build()

    /** The seed-installed client for [cp] when it has a valid pin, else the hardened-unseeded client. */
    internal fun clientFor(cp: ControlPlane): OkHttpClient =
        seedFor(cp)?.let { seedClient(it) } ?: normalDnsClient()

    /** Fetch [pathAndQuery] from each control plane in order, returning the first non-blank 200 body
     *  (null when every attempt returned blank, errored, or non-200). A per-control-plane failure is
     *  logged and falls through to the next. */
    suspend fun fetch(pathAndQuery: String): String? = withContext(Dispatchers.IO) {
        // Planes are tried in list order; an empty list returns null without any request.
        for (cp in controlPlanes) {
            val body = try {
                fetchOne(cp, pathAndQuery)
            } catch (ce: CancellationException) {
                // Cancellation must propagate; catching it as Exception would log it and go on to
                // the next plane.
                throw ce
            } catch (e: Exception) {
                Log.w(TAG, "control-plane ${cp.host} /sub fetch failed: ${e.message}")
                null
            }
            // A blank 200 body is a miss too, so the next plane is tried.
            if (!body.isNullOrBlank()) {
                Log.i(TAG, "subscription recovered via control-plane host=${cp.host}")
                return@withContext body
            }
        }
        null
    }

    /** One control-plane's `/sub` GET: the 200 body, or null on non-200 / no body. */
    private fun fetchOne(cp: ControlPlane, pathAndQuery: String): String? {
        // pathAndQuery is appended right after the host, so it has to start with "/".
        val request = Request.Builder()
            .url("https://${cp.host}$pathAndQuery")
            .header("User-Agent", userAgent)
            .get()
            .build()
        val response = clientFor(cp).newCall(request).execute()
        // use closes the response on every path, the early null return included.
        response.use {
            // Only exactly 200 counts; with redirects off, a 3xx is a miss rather than being
            // followed.
            if (it.code != 200) return null
            return it.body?.string()
        }
    }

    /** Strict hostname verification, no redirect following, and short connect/read/write timeouts
     *  so an unreachable endpoint falls through fast. */
    private fun OkHttpClient.Builder.applyHostFailoverHardening(): OkHttpClient.Builder = this
        .hostnameVerifier(TlsVerifierPolicy.standard)
        .followRedirects(false)
        .followSslRedirects(false)
        .connectTimeout(LEGACY_SUB_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .readTimeout(LEGACY_SUB_TIMEOUT_MS, TimeUnit.MILLISECONDS)
        .writeTimeout(LEGACY_SUB_TIMEOUT_MS, TimeUnit.MILLISECONDS)

    private companion object {
        private const val DEFAULT_USER_AGENT = "ExampleApp"
        // Applied to connect, read and write separately, so one plane can take longer than 15 s
        // before falling through.
        private const val LEGACY_SUB_TIMEOUT_MS = 15_000L
        private const val TAG = "IpPinSubChannel"
    }
}
