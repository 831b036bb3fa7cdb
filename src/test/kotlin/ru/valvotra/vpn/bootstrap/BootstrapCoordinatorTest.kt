/*
 * Serves signed manifest envelopes from a local HTTP server and resolves them through a
 * coordinator pinned to a per-test key. All coordinators in a test share one in-memory store, so
 * an accepted manifest comes from cache once the server answers 503, and an envelope in overridden
 * raw resources is used once that entry is gone.
 */
package ru.valvotra.vpn.bootstrap

import android.app.Application
import android.content.Context
import android.content.ContextWrapper
import android.content.res.Resources
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.MessageDigest
import java.util.Base64
import kotlinx.coroutines.runBlocking
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.KeyPairGenerator
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.R
import ru.valvotra.vpn.di.NetworkModule

/** The bootstrap manifest from the local stand-in: verified, cached, refused, fallen back. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootstrapCoordinatorTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * JUnit builds a new instance for each test, so each test signs with its own key pair.
     */
    private val keys: KeyPair = KeyPairGenerator().generateKeyPair()
    /**
     * Every envelope names key id k1, which maps to this raw public key; another signer's key is
     * not listed, so its signature fails.
     */
    private val pinned = mapOf("k1" to (keys.public as EdDSAPublicKey).abyte)
    /**
     * One store per test, handed to every coordinator, so the cache outlives each resolve call.
     */
    private val store = MemoryStore()

    /** What the stand-in serves at the manifest path; null answers 503. */
    @Volatile private var served: ByteArray? = null
    /**
     * Starts with the test instance on a free port and answers 503 for other paths or while served
     * is null; served is set on the test thread and read on the server's thread.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { ex ->
            val body = served.takeIf { ex.requestURI.path == BootstrapTuning.MANIFEST_PATH }
            if (body == null) ex.sendResponseHeaders(503, -1) else {
                ex.sendResponseHeaders(200, body.size.toLong())
                ex.responseBody.write(body)
            }
            ex.close()
        }
        start()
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

    /**
     * A fresh coordinator per call, so state carries over only through the shared store.
     */
    private fun coordinator(context: Context = app) = BootstrapCoordinator(
        context, NetworkModule.provideBootstrapOkHttpClient(context), pinned, { store },
    )

    /**
     * The cast fails the test when resolution yields anything but an available manifest.
     */
    private fun resolve(context: Context = app) =
        runBlocking { coordinator(context).resolveManifest() } as BootstrapResult.Available

    @Test
    fun signedManifestIsVerifiedCachedAndUsedThenCacheThenBakedWithoutNetwork() {
        served = envelope(version = 5)
        val live = resolve()
        assertEquals(BootstrapResult.Source.NETWORK, live.source)
        assertEquals(5L, live.manifest.version)
        assertNotNull(store.read(ManifestCache.KEY))

        // With the server now failing, the version 5 manifest must come from the cache.
        served = null
        val cached = resolve()
        assertEquals(BootstrapResult.Source.CACHE, cached.source)
        assertEquals(5L, cached.manifest.version)

        store.remove(ManifestCache.KEY)
        // Cache and network both fail, so only the overridden raw resource can supply version 3.
        val baked = resolve(withBakedEnvelope(envelope(version = 3)))
        assertEquals(BootstrapResult.Source.BAKED_IN, baked.source)
        assertEquals(3L, baked.manifest.version)
    }

    @Test
    fun badSignatureOlderVersionAndWrongSchemaAreRefused() {
        served = envelope(version = 5)
        resolve()
        val other = KeyPairGenerator().generateKeyPair()
        // In turn: an envelope signed by an unpinned key, a version below the accepted 5, and an
        // unknown schema; each must fall back to the cached 5.
        for (bad in listOf(envelope(version = 9, signer = other), envelope(version = 4), envelope(version = 9, schema = 2))) {
            served = bad
            assertEquals(5L, resolve().manifest.version)
        }
        // A separate cache over the same store confirms no refused envelope raised the recorded
        // version.
        assertEquals(5L, ManifestCache(ManifestVerifier(pinned), store = store).lastSeenVersion())
    }

    @Test
    fun anExpiredManifestIsMarkedHardExpired() {
        // A past hard expiry still resolves as available, flagged hard-expired.
        served = envelope(version = 5, hardExpires = "2020-01-01T00:00:00Z")
        assertEquals(Freshness.HARD_EXPIRED, resolve().freshness)
    }

    private fun envelope(
        version: Long,
        schema: Int = 1,
        hardExpires: String = "2099-01-01T00:00:00Z",
        signer: KeyPair = keys,
    ): ByteArray {
        val payload = """{"schema_version":$schema,"version":$version,"issued_at":"2026-01-01T00:00:00Z",
            "soft_expires_at":"2098-01-01T00:00:00Z","hard_expires_at":"$hardExpires","key_id":"k1",
            "servers":[],"control_planes":[],"domain_pool":[],
            "app":{"version_name":"1.0.58","version_code":58,"apk_sha256":"00","apk_size":1,"apk_urls":[],
            "min_android_sdk":24,"required":false}}""".encodeToByteArray()
        // Ed25519 signature over the raw payload bytes, with SHA-512 as the scheme defines.
        val sig = EdDSAEngine(MessageDigest.getInstance("SHA-512")).run {
            initSign(signer.private)
            update(payload)
            sign()
        }
        val b64 = Base64.getEncoder()
        // The envelope carries Base64 of the payload and the signature, so verification runs on
        // the exact bytes signed above.
        return """{"payload":"${b64.encodeToString(payload)}","sig":"${b64.encodeToString(sig)}","key_id":"k1"}"""
            .encodeToByteArray()
    }

    /** The app context, but with [bytes] as the baked envelope resource. */
    @Suppress("DEPRECATION")
    private fun withBakedEnvelope(bytes: ByteArray): Context {
        val base = app.resources
        // Only the baked envelope id returns these bytes; every other raw resource falls through
        // to the real resources. The constructor is deprecated, hence the suppression.
        val resources = object : Resources(base.assets, base.displayMetrics, base.configuration) {
            override fun openRawResource(id: Int): InputStream =
                if (id == R.raw.baked_manifest_envelope) ByteArrayInputStream(bytes) else super.openRawResource(id)
        }
        return object : ContextWrapper(app) {
            override fun getResources(): Resources = resources
        }
    }

    private class MemoryStore : ManifestStore {
        private val values = HashMap<String, String>()
        override fun write(key: String, value: String): Boolean { values[key] = value; return true }
        override fun read(key: String): String? = values[key]
        override fun remove(key: String) { values.remove(key) }
    }
}
