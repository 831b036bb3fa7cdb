/*
 * Checks that BootReceiver, on BOOT_COMPLETED, starts V2RayVpnService only when start-on-boot is
 * stored as true and prepare() reports that consent is already held. setUp imports one server
 * config under subscription "sub" so there is a server to start.
 */
package ru.valvotra.vpn.receiver

import android.app.Application
import android.content.Intent
import android.net.VpnService
import androidx.test.core.app.ApplicationProvider
import com.tencent.mmkv.MMKV
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowVpnService
import ru.valvotra.vpn.handler.AngConfigManager
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.service.V2RayVpnService

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class BootReceiverTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Before
    fun setUp() {
        MMKV.initialize(app)
        // A null prepare result means this app already holds VPN consent.
        ShadowVpnService.setPrepareResult(null)
        AngConfigManager.importBatchConfig("vless://0b1c2d3e-0000-4000-8000-000000000001@node.example:443?type=tcp#Node", "sub", false)
    }

    @After
    fun tearDown() = ShadowVpnService.reset()

    private fun boot(): Intent? {
        BootReceiver().onReceive(app, Intent(Intent.ACTION_BOOT_COMPLETED))
        // nextStartedService takes the recorded start intent off the queue, so each boot sees only
        // its own start, or null.
        return shadowOf(app).nextStartedService
    }

    @Test
    fun startsTheVpnAfterBootOnlyWhenTheStoredSettingSaysSo() {
        MmkvManager.encodeStartOnBoot(false)
        assertNull(boot())

        MmkvManager.encodeStartOnBoot(true)
        assertEquals(V2RayVpnService::class.java.name, boot()!!.component!!.className)

        // The VPN consent belongs to another app: nothing starts.
        ShadowVpnService.setPrepareResult(Intent(VpnService.SERVICE_INTERFACE))
        assertNull(boot())
    }
}
