package ru.valvotra.vpn.updater

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.security.MessageDigest
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valvotra.vpn.bootstrap.AppDescriptor
import ru.valvotra.vpn.bootstrap.PartMeta
import ru.valvotra.vpn.bootstrap.PartMetaStore
import ru.valvotra.vpn.bootstrap.UpdateController
import ru.valvotra.vpn.bootstrap.UpdateDownloader
import ru.valvotra.vpn.di.NetworkModule

/** Self-update against the local stand-in: newer build found, download resumed, hash checked, install offered. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SelfUpdateTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Seeded with 7, so the same 200,000 bytes are served and hashed in every run.
     */
    private val apk = Random(7).nextBytes(200_000)
    private val ranges = mutableListOf<String?>()
    /** The first APK request is cut after this many bytes. */
    @Volatile private var breakAt: Int? = 80_000
    /**
     * Port 0 lets the system pick a free port, which server.address.port reads back. The server
     * starts as the instance is built, and JUnit builds a new instance for each test method, so
     * each test gets its own server.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/apk/") { ex ->
            val range = ex.requestHeaders.getFirst("Range")
            ranges += range
            // "bytes=80000-" gives 80000. A missing header gives 0 and a plain 200 answer.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            // The announced length is what remains from the offset: 200,000 - 80,000 = 120,000 for
            // the resumed request.
            ex.sendResponseHeaders(if (from > 0) 206 else 200, (apk.size - from).toLong())
            // Read and cleared in one step, so only the first request is cut and every later one
            // is served to the end.
            val cutAt = breakAt
            breakAt = null
            try {
                // Writes from the offset up to cutAt, or up to the end. The first request sends
                // bytes 0 to 79,999 of the 200,000 announced; the resumed one sends bytes 80,000
                // to 199,999.
                ex.responseBody.write(apk, from, (cutAt ?: apk.size) - from)
                ex.responseBody.flush()
                ex.close() // short of the announced length: the connection drops
            } catch (_: IOException) {
            }
        }
        start()
    }
    /**
     * In-memory part record shared by every fetch in a test. write always reports success, and
     * clear forgets the record.
     */
    private val parts = object : PartMetaStore {
        var meta: PartMeta? = null
        override fun write(meta: PartMeta): Boolean { this.meta = meta; return true }
        override fun read(): PartMeta? = meta
        override fun clear() { meta = null }
    }

    @Before
    fun pointAtStandIn() {
        System.setProperty(NetworkModule.BACKEND_PROPERTY, "http://127.0.0.1:${server.address.port}")
    }

    @After
    fun stop() {
        System.clearProperty(NetworkModule.BACKEND_PROPERTY)
        server.stop(0)
    }

    private fun descriptor(sha: String = sha256(apk)) = AppDescriptor(
        versionName = "1.0.58", versionCode = 58, apkSha256 = sha, apkSize = apk.size.toLong(),
        apkUrls = listOf("https://mirror.example/apk/valvotra-58.apk"), minAndroidSdk = 24, required = false,
    )

    @Test
    fun newerBuildIsDownloadedResumedHashCheckedAndOfferedToTheInstaller() {
        val client = NetworkModule.provideDownloadOkHttpClient(app)
        val controller = UpdateController(app, client, UpdateDownloader(client, parts))
        // Each call blocks until the fetch ends. The argument is the installed version code, which
        // is compared with the descriptor's 58.
        val fetch = { installed: Int -> runBlocking { controller.fetchVerifiedUpdate(descriptor(), installed) } }

        // Installed 58 equals the offered 58, so no download is expected here. This is why the
        // ranges list below holds only the two transfer requests.
        assertEquals(UpdateController.Result.UpToDate, fetch(58))
        assertTrue(fetch(57) is UpdateController.Result.Failed) // the transfer broke
        // Same controller and part store as the broken attempt. breakAt is already null, so this
        // transfer runs to the end of the file.
        val verified = fetch(57) as UpdateController.Result.Verified
        // null is the first, unranged request; the second asks for everything from the cut at
        // 80,000.
        assertEquals(listOf(null, "bytes=80000-"), ranges)
        assertArrayEquals(apk, verified.file.readBytes())

        val updater = AppUpdater(app, client)
        val packages = shadowOf(app.packageManager)
        // Without the install permission, installApk is expected to return false and to send the
        // user to the unknown-sources settings screen.
        packages.setCanRequestPackageInstalls(false)
        assertFalse(updater.installApk())
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        packages.setCanRequestPackageInstalls(true)
        // With the permission, it is expected to start an ACTION_VIEW intent carrying the APK MIME
        // type.
        assertTrue(updater.installApk())
        val install = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun aDownloadWithTheWrongHashIsRefused() {
        // Served whole, so the refusal can only come from the hash check and not from a broken
        // transfer.
        breakAt = null
        val client = NetworkModule.provideDownloadOkHttpClient(app)
        val controller = UpdateController(app, client, UpdateDownloader(client, parts))
        // The expected hash is that of the single byte 1, which the 200,000 downloaded bytes
        // cannot match.
        val result = runBlocking { controller.fetchVerifiedUpdate(descriptor(sha = sha256(byteArrayOf(1))), 57) }
        assertEquals(UpdateController.Result.Failed(UpdateDownloader.FailureReason.INTEGRITY_FAILED.name), result)
        // A refused download is expected to leave no staged APK behind.
        assertFalse(InstallStagingPaths.stagedApk(app.filesDir).exists())
    }

    /**
     * Lower-case hex, two digits per byte: the 32 digest bytes give a 64-character string, the
     * same form as the descriptor's apkSha256.
     */
    private fun sha256(bytes: ByteArray) =
        MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
}
