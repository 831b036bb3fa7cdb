/*
 * Starts the VPN and proxy-only services under Robolectric and checks what they set up.
 * TunBuilderShadow replaces VpnService.Builder methods to record MTU, session, addresses, routes,
 * DNS servers and allowed apps into a Tun, and publishes that Tun as last only when establish is
 * called. setUp grants consent, loads default settings and routing rulesets, imports one node,
 * waits for geo assets, and collects the "key" extra of every activity broadcast into codes. Tests
 * wait for code 31 after starting and 41 after stopping, with until polling the main looper
 * meanwhile.
 */
package ru.valvotra.vpn.service

import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.VpnService
import android.os.Looper
import android.os.ParcelFileDescriptor
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.tencent.mmkv.MMKV
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowVpnService
import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.handler.AngConfigManager
import ru.valvotra.vpn.handler.GeoAssets
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.SettingsManager
import ru.valvotra.vpn.handler.V2RayServiceManager

/**
 * Robolectric has no VPN device, and the builder's address parsing is Android's own InetAddress:
 * the shadow records what the service configures and establish() hands back a descriptor.
 */
@Implements(VpnService.Builder::class)
class TunBuilderShadow {
    /**
     * The builder being shadowed; every recording method returns it so service code can chain
     * calls.
     */
    @RealObject
    lateinit var real: VpnService.Builder
    /**
     * Each builder records into its own Tun.
     */
    private val tun = Tun()

    @Implementation
    fun setMtu(mtu: Int): VpnService.Builder = real.also { tun.mtu = mtu }

    @Implementation
    fun setSession(session: String): VpnService.Builder = real.also { tun.session = session }

    @Implementation
    fun addAddress(address: String, prefix: Int): VpnService.Builder = real.also { tun.addresses += "$address/$prefix" }

    @Implementation
    fun addRoute(address: String, prefix: Int): VpnService.Builder = real.also { tun.routes += "$address/$prefix" }

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = real.also { tun.dns += address }

    @Implementation
    fun addAllowedApplication(pkg: String): VpnService.Builder = real.also { tun.allowed += pkg }

    @Implementation
    fun establish(): ParcelFileDescriptor {
        // Published on establish only, so a builder that is never established leaves last null, as
        // the proxy-only test checks.
        last = tun
        // A read-write descriptor on a temp file gives the service a real file descriptor to hold.
        return ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)
    }

    /**
     * The lists keep entries in the order the service added them, so list asserts check order too.
     */
    class Tun(var mtu: Int = 0, var session: String? = null) {
        val dns = mutableListOf<String>()
        val addresses = mutableListOf<String>()
        val routes = mutableListOf<String>()
        val allowed = mutableListOf<String>()
    }

    companion object {
        /**
         * Volatile because the service may establish on a different thread from the one the test
         * reads on.
         */
        @Volatile
        var last: Tun? = null
    }
}

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, shadows = [TunBuilderShadow::class])
class VpnConnectTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Filled by the receiver on the main looper and read after until has idled it.
     */
    private val codes = mutableListOf<Int>()

    @Before
    fun setUp() {
        // The user has granted VPN consent.
        ShadowVpnService.setPrepareResult(null)
        TunBuilderShadow.last = null
        MMKV.initialize(app)
        // Defaults and rulesets are in place before the node is imported and before the service
        // reads them.
        SettingsManager.ensureDefaultSettings()
        SettingsManager.initRoutingRulesets(app)
        AngConfigManager.importBatchConfig(
            "vless://0b1c2d3e-0000-4000-8000-000000000001@node.example:443?security=reality&pbk=k&sni=s.example&type=tcp#Node",
            "sub", false,
        )
        // Assets are copied in the background; setUp waits until they are ready before any test
        // starts a service.
        GeoAssets.copyInBackground(app, app.assets)
        until { GeoAssets.isReady() }
        // RECEIVER_NOT_EXPORTED, so only broadcasts from the app itself reach this receiver.
        ContextCompat.registerReceiver(app, object : BroadcastReceiver() {
            override fun onReceive(c: Context?, i: Intent?) { codes += i!!.getIntExtra("key", 0) }
        }, IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    @After
    fun tearDown() = ShadowVpnService.reset()

    /**
     * Gives up after 5 seconds without failing, leaving the asserts after it to catch a timeout. A
     * last idle runs work posted during the final check.
     */
    private fun until(what: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!what() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun tunnelComesUpWithTheComputedRoutesAndGoesDown() {
        // Robolectric only records the start intent, so the test builds and starts the service
        // itself from that intent.
        assertTrue(V2RayServiceManager.startVServiceFromToggle(app))
        val started = shadowOf(app).nextStartedService
        assertEquals(V2RayVpnService::class.java.name, started.component!!.className)
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1)

        until { V2RayServiceManager.isRunning() && codes.contains(31) }
        val tun = TunBuilderShadow.last!!
        assertEquals(1500, tun.mtu)
        // The session is the imported node's name.
        assertEquals("Node", tun.session)
        assertEquals(listOf("1.1.1.1", "8.8.8.8"), tun.dns)
        assertEquals(listOf("10.10.14.1/30"), tun.addresses)
        // The preset keeps the LAN direct, so the tunnel routes only the public ranges.
        assertEquals(AppConfig.ROUTED_IP_LIST, tun.routes)
        // The tunnel's config file in filesDir names the SOCKS port the settings give.
        val hev = File(app.filesDir, "hev-socks5-tunnel.yaml").readText()
        assertTrue(hev.contains(SettingsManager.getSocksPort().toString()))

        V2RayServiceManager.stopVService(app)
        until { !V2RayServiceManager.isRunning() && codes.contains(41) }
        assertFalse(V2RayServiceManager.isRunning())
    }

    @Test
    fun proxyOnlyServiceRunsTheCoreWithoutATunnel() {
        // Proxy mode makes the toggle start V2RayProxyOnlyService instead of the VPN service.
        MmkvManager.encodeSettings(SettingsManager.PREF_MODE, SettingsManager.MODE_PROXY)
        assertTrue(V2RayServiceManager.startVServiceFromToggle(app))
        val started = shadowOf(app).nextStartedService
        assertEquals(V2RayProxyOnlyService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(V2RayProxyOnlyService::class.java, started).create().startCommand(0, 1).get()

        until { V2RayServiceManager.isRunning() && codes.contains(31) }
        // The foreground notification carries the node's name as its title.
        assertEquals("Node", shadowOf(service).lastForegroundNotification.extras.getString("android.title"))
        // No builder was ever established in proxy mode.
        assertEquals(null, TunBuilderShadow.last)

        V2RayServiceManager.stopVService(app)
        until { !V2RayServiceManager.isRunning() && codes.contains(41) }
        assertFalse(V2RayServiceManager.isRunning())
    }
}
