/*
 * Checks that the local SOCKS credentials minted for a session are stored, reused on the next
 * request, and written into both the HEV tunnel config and the core's SOCKS inbound. It also
 * checks that a pair left in the old SETTING store is adopted and that its user key is removed
 * there. MMKV is initialized before each test for the MMKV-backed cells.
 */
package ru.valvotra.vpn.domain.localproxy

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.tencent.mmkv.MMKV
import java.security.SecureRandom
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.dto.V2rayConfig

/** The local SOCKS pair the code mints is the one the tunnel (HEV) config and the core's inbound carry. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LocalSocksAuthTest {
    @Before
    fun initMmkv() {
        MMKV.initialize(ApplicationProvider.getApplicationContext<Application>())
    }

    private fun sessionCreds(): LocalSocksCredentials {
        // The generator runs only when no stored pair is found, so a second call returns the same
        // credentials.
        val creds = LocalSocksPairStore.getOrCreate(MmkvPairCell(), MmkvOldPairCell()) {
            LocalSocksAuthPolicy.generate(SecureRandom())
        }
        // hevConfig reads credsForSession, so the pair must be recorded before the config is
        // built.
        LocalSocksAuthSession.record(creds)
        return creds
    }

    private fun hevConfig() = HevSocks5ConfigBuilder.build(
        HevSocks5ConfigBuilder.Params(
            mtu = 1500, ipv4 = "10.0.0.2", ipv6 = null, socksPort = 10808, socksAddress = "127.0.0.1",
            creds = LocalSocksAuthSession.credsForSession, tcpTimeoutMs = 300_000, udpTimeoutMs = 60_000,
        ),
    )

    @Test
    fun mintedPairIsKeptAndUsedByTheTunnelConfigAndTheSocksInbound() {
        val creds = sessionCreds()
        assertEquals(creds, sessionCreds())
        val hev = hevConfig()
        // The config text must hold these two lines exactly, indented two spaces and
        // single-quoted.
        assertTrue(hev, hev.contains("  username: '${creds.user}'\n  password: '${creds.pass}'\n"))
        val inbound = V2rayConfig.InboundBean.InSettingsBean(auth = "noauth")
        LocalSocksAuthPolicy.applyTo(inbound, creds)
        assertEquals("password", inbound.auth)
        assertEquals(listOf(V2rayConfig.InboundBean.InSettingsBean.AccountBean(creds.user, creds.pass)), inbound.accounts)
    }

    @Test
    fun aLegacyPairIsTakenOverAndScrubbedFromTheOldStore() {
        val old = MMKV.mmkvWithID("SETTING", MMKV.MULTI_PROCESS_MODE)
        old.encode("pref_local_socks_user", "olduser")
        old.encode("pref_local_socks_pass", "oldpass")
        // The legacy pair is used instead of minting a new one and is then cleared from the old
        // store. The second call still returns it, now from the new cell.
        assertEquals(LocalSocksCredentials("olduser", "oldpass"), sessionCreds())
        assertNull(old.decodeString("pref_local_socks_user"))
        assertEquals(LocalSocksCredentials("olduser", "oldpass"), sessionCreds())
    }
}
