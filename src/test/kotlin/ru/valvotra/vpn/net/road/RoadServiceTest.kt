/*
 * Drives RoadService and RoadInterceptor against an HttpServer on loopback, which
 * NetworkModule.BACKEND_PROPERTY makes the backend for clients built with pointAtBackend. One
 * handler tells hosts apart by the Host header. Ping requests get a service identity only for
 * hosts in ours; other requests first take a queued status from next, and otherwise get a body
 * echoing the host and the road header. setUp parses a manifest with one name road and builds the
 * service with an in-memory store, a fixed network key and the system clocks. The client under
 * test adds RoadInterceptor with no retry delay.
 */
package ru.valvotra.vpn.net.road

import android.app.Application
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.bootstrap.BakedRoads
import ru.valvotra.vpn.bootstrap.ManifestParser
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.domain.dr.DrEndpointResolver

/** Roads against the local stand-in: the ping picks a road, calls ride it, a failing road is left for the DR mirror. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class RoadServiceTest {
    /** Hosts whose ping answers as ours, and hosts whose calls are cut before any answer. */
    private val ours: MutableSet<String> = ConcurrentHashMap.newKeySet()
    private val cut: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Statuses of the next calls, in order (0: cut before any answer), and the calls that came. */
    private val next = ConcurrentLinkedQueue<Int>()
    /**
     * Counts every non-ping request, whether or not a queued status was left for it.
     */
    private val calls = AtomicInteger()
    /**
     * Port 0 takes a free port; setUp reads the real one from server.address.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val host = ex.requestHeaders.getFirst("Host")
            // Ping requests never take from the queue, so probing does not disturb queued
            // statuses.
            val status = if (ex.requestURI.path == PingAnswer.PATH) null else next.poll().also { calls.incrementAndGet() }
            if (status != null) {
                // Status 0 closes the exchange with no headers, which the client sees as a cut
                // connection. Length -1 sends a response without a body.
                if (status != 0) ex.sendResponseHeaders(status, -1)
                return@createContext ex.close()
            }
            val body = when {
                ex.requestURI.path == PingAnswer.PATH ->
                    if (host in ours) """{"svc":"valvotra","f":[]}""" else """{"svc":"someone-else"}"""
                // A cut host gets no body, and the exchange is closed without any response.
                host in cut -> null
                else -> "$host ${ex.requestHeaders.getFirst(RoadInterceptor.ROAD_HEADER)}"
            }?.encodeToByteArray()
            if (body != null) {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        start()
    }
    /**
     * SupervisorJob keeps one failed child from cancelling the others; tearDown cancels the whole
     * scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private lateinit var roads: RoadService
    private lateinit var client: OkHttpClient

    @Before
    fun setUp() {
        // Must be set before pointAtBackend builds the clients below.
        System.setProperty(NetworkModule.BACKEND_PROPERTY, "http://127.0.0.1:${server.address.port}")
        // One road, id "a" of kind "name" at road-a.example. parse returns a nullable manifest, so
        // !! fails setUp on null.
        val note = ManifestParser.parse(
            """{"schema_version":1,"version":1,"issued_at":"2026-01-01T00:00:00Z",
            "soft_expires_at":"2098-01-01T00:00:00Z","hard_expires_at":"2099-01-01T00:00:00Z","key_id":"k1",
            "servers":[],"control_planes":[],"domain_pool":[],
            "app":{"version_name":"1","version_code":1,"apk_sha256":"00","apk_size":1,"apk_urls":[],
            "min_android_sdk":24,"required":false},
            "roads":[{"id":"a","kind":"name","host":"road-a.example"}]}""".encodeToByteArray(),
        )!!
        val memory = object : RoadMemoryStore {
            val values = ConcurrentHashMap<String, String>()
            override fun read(key: String): String? = values[key]
            override fun write(key: String, value: String) { values[key] = value }
            override fun remove(key: String) { values.remove(key) }
        }
        // The book has the parsed manifest and nothing from its second source. The prober's client
        // carries no RoadInterceptor, so pings reach the host they test.
        roads = RoadService(
            scope = scope,
            book = RoadBookSource({ note }, { null }),
            prober = PingRoadProber(NetworkModule.pointAtBackend(OkHttpClient.Builder()).build()),
            memory = RoadMemory(memory) { System.currentTimeMillis() },
            network = { NetworkKey.other("test") },
            clock = { System.nanoTime() / 1_000_000 },
        )
        client = NetworkModule.pointAtBackend(
            OkHttpClient.Builder().addInterceptor(RoadInterceptor(roads, gatewayRetryDelayMs = 0)),
        ).build()
    }

    @After
    fun tearDown() {
        scope.cancel()
        System.clearProperty(NetworkModule.BACKEND_PROPERTY)
        server.stop(0)
    }

    /**
     * Addressed to the default primary base; the echoed body shows which road actually carried it.
     */
    private val me = Request.Builder().url(DrEndpointResolver.DEFAULT_PRIMARY_BASE.resolve("/api/web/me")!!).build()

    private fun call(): String = client.newCall(me).execute().use { it.body!!.string() }

    @Test
    fun pingPicksAWorkingRoadCallsRideItAndAFailingRoadIsLeftForTheDrMirror() {
        ours += "road-a.example"
        // The echo shows the call reached road-a.example with the road header "N:road-a.example".
        assertEquals("road-a.example N:road-a.example", call())

        // The road starts cutting calls and stops answering; only the DR mirror still answers.
        cut += "road-a.example"
        ours.clear()
        ours += BakedRoads.MIRROR
        // Once road-a cuts calls and no longer pings as ours, the call lands on the mirror with a
        // "D:" road header, and the current road becomes kind D.
        assertEquals("${BakedRoads.MIRROR} D:${BakedRoads.MIRROR}", call())
        assertEquals(RoadKind.D, roads.current.value?.kind)
    }

    @Test
    fun aCallCutOnceAndThenAnsweredWithAGatewayErrorIsRepeatedOnlyOnce() {
        ours += "road-a.example"
        // The first call is cut and the repeat gets 502. The last 502 stays queued unless a third
        // attempt is made.
        next += listOf(0, 502, 502)
        client.newCall(me).execute().use { assertEquals(502, it.code) }
        // Two requests reached the server: the cut one and a single repeat.
        assertEquals(2, calls.get())
    }
}
