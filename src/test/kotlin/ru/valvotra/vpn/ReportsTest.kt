/*
 * Runs a local HTTP server that records each request and points the backend setting at it. The
 * crash test checks path, Host header, redaction and that the crash still reaches the previous
 * handler; the ANR tests check a one-time send with a stored timestamp and the report's byte cap.
 */
package ru.valvotra.vpn

import android.app.ActivityManager
import android.app.Application
import android.app.ApplicationExitInfo
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import com.tencent.mmkv.MMKV
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import okhttp3.OkHttpClient
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.handler.MmkvManager

/** Crash and ANR reports go to the endpoints the code names, pointed at a local server by the backend setting. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ReportsTest {
    private class Hit(val method: String, val path: String, val host: String?, val body: String)

    /**
     * Server handler threads append while the test thread reads, so the list must tolerate
     * concurrent access.
     */
    private val hits = CopyOnWriteArrayList<Hit>()
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
                hits += Hit(ex.requestMethod, ex.requestURI.path, ex.requestHeaders.getFirst("Host"), body)
                // The ping is not answered as ours, so the plain endpoint is used.
                ex.sendResponseHeaders(if (ex.requestURI.path.endsWith("/ping")) 404 else 200, -1)
                ex.close()
            }
            start()
        }
        // The property carries the port the server picked, so clients built through pointAtBackend
        // reach this server, as the recorded hits show.
        System.setProperty(NetworkModule.BACKEND_PROPERTY, "http://127.0.0.1:${server.address.port}")
        CrashReport.client = { NetworkModule.pointAtBackend(OkHttpClient.Builder()).build() }
        CrashReport.webKnown = null
    }

    @After
    fun tearDown() {
        server.stop(0)
        System.clearProperty(NetworkModule.BACKEND_PROPERTY)
        CrashReport.client = null
    }

    @Test
    fun crashIsRedactedPostedAndHandedOn() {
        var handedOn: Throwable? = null
        // The first lambda records the throwable handed on; the second renders the thread line for
        // the report.
        val handler = CrashReport.handler({ _, e -> handedOn = e }, { t -> "thread: ${t.name}" })
        val crash = IllegalStateException("boom at https://sub.example/sub/S3CRETTOKEN?token=abc")

        handler.uncaughtException(Thread.currentThread(), crash)

        val hit = hits.single()
        assertEquals("POST", hit.method)
        assertEquals("/api/crash-report", hit.path)
        // The connection goes to the local server, yet the Host header keeps the reports host, so
        // only the address is redirected.
        assertEquals("reports.example", hit.host)
        assertTrue(hit.body.contains("IllegalStateException: boom"))
        // Both the path token and the query value must be stripped before sending.
        assertFalse(hit.body.contains("S3CRETTOKEN") || hit.body.contains("abc"))
        assertEquals(crash, handedOn)
    }

    @Test
    fun pastAnrIsSentOnceAndMarked() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        // MmkvManager reads and writes through MMKV, which needs initializing under this bare
        // Application.
        MMKV.initialize(app)
        val am = app.getSystemService(ActivityManager::class.java)
        // Adds one ANR exit for this package, with a fixed timestamp and a trace whose main-thread
        // block is followed by an unrelated section.
        shadowOf(am).addApplicationExitInfo(
            ApplicationExitInfoBuilder.newBuilder()
                .setProcessName(app.packageName)
                .setReason(ApplicationExitInfo.REASON_ANR)
                .setTimestamp(1_700_000_000_000L)
                .setTraceInputStream("\"main\" prio=5 tid=1\n  at a.B.c(B.java:1)\n\nother".byteInputStream())
                .build(),
        )

        assertEquals(1, reportPastAnrs(app))
        // Filtered to POST because the ping request lands in the same list.
        val post = hits.single { it.method == "POST" }
        assertEquals("/api/crash-report", post.path)
        assertTrue(post.body.startsWith("ANR") && post.body.contains("at a.B.c(B.java:1)"))
        // The exit's timestamp becomes the stored mark, which is why the second call below returns
        // 0.
        assertEquals(1_700_000_000_000L, MmkvManager.decodeSettingsLong(AnrReport.KEY_LAST_SENT, 0L))

        // Already reported: the next start sends nothing.
        assertEquals(0, reportPastAnrs(app))
    }

    @Test
    fun anrReportIsCutToItsByteCapWithoutABrokenCharacter() {
        // The trace is a thread header plus 8,000 euro signs at 3 UTF-8 bytes each, about 24,000
        // bytes.
        val exit = AnrReport.Exit(1L, AnrReport.REASON_ANR, "input", "1.0.57", 100) { "\"main\"\n" + "€".repeat(8_000) }
        // Three metas of different lengths: one of them puts the cut inside a 3-byte character.
        for (meta in listOf("m", "mm", "mmm")) {
            // Each longer meta shifts the trace by one byte, so the three runs cover every cut
            // position inside a 3-byte character; a trailing replacement character would show a
            // split.
            val report = AnrReport.build(meta, exit)
            assertTrue(report.toByteArray(Charsets.UTF_8).size <= AnrReport.MAX_REPORT_BYTES)
            assertFalse(report.endsWith('\uFFFD'))
        }
    }
}
