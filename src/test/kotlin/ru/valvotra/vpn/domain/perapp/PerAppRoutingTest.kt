/*
 * Tests per-app routing from stored settings to the package calls a VPN builder receives.
 * PerAppLockSource reads the MMKV choices into a plan and a bypass set,
 * PerAppRoutingPolicy.l1Program turns them into an L1Program, and executeL1 replays that program
 * through allow and disallow callbacks. choose writes a switch through applyToggle and tunnel
 * reads the result back, so the two helpers share state only through MMKV. The other tests call
 * the policy pieces directly: the allowlist fallback, executeL1 falling back when calls are
 * refused, which changes need a restart, and how server control edits the baked hard-bypass set.
 */
package ru.valvotra.vpn.domain.perapp

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import androidx.test.core.app.ApplicationProvider
import com.tencent.mmkv.MMKV
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.valvotra.vpn.handler.MmkvManager

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PerAppRoutingTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val self = "ru.valvotra.vpn"
    /**
     * The first entry of the hard-bypass list, so it is locked: applyToggle will not move it, and
     * outside lockdown the plan keeps it out of the tunnel.
     */
    private val ru = RuHardBypassList.PACKAGES.first()
    private val bank = "com.example.bank"
    private val chat = "org.telegram.messenger"
    /**
     * Passed as the installed launchable set; it includes self so the plan has to leave the app's
     * own package out.
     */
    private val launchable = setOf(self, ru, bank, chat)

    @Before
    fun setUp() {
        MMKV.initialize(app)
        for (pkg in launchable - self) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg }
            })
        }
    }

    /** The tunnel's packages as the VPN service builds them: plan → program → builder calls. */
    private fun tunnel(lockdown: Boolean): Pair<List<String>, List<String>> {
        // The launchable set comes from a fixed lambda, so the plan depends only on the stored
        // settings and the lockdown flag.
        val resolved = PerAppLockSource.currentPlan(app, lockdownActive = lockdown, installedLaunchable = { launchable })
        val program = PerAppRoutingPolicy.l1Program(
            resolved.plan, resolved.bypassSet, MmkvManager.decodeSettingsBool("pref_bypass_apps"), self,
        )
        val allowed = mutableListOf<String>()
        val disallowed = mutableListOf<String>()
        // The callbacks only record, in call order, so the pair is (allowed, disallowed) and list
        // comparisons also check order.
        PerAppRoutingPolicy.executeL1(program, allow = { allowed += it }, disallow = { disallowed += it })
        return allowed to disallowed
    }

    /** A per-app switch stored the way the per-app screen stores it. */
    private fun choose(pkg: String, throughVpn: Boolean) {
        // The hard core for self is passed in so applyToggle can refuse to move a locked package.
        val hard = PerAppLockSource.hardCore(self)
        // Starts from the bypass set as currently stored. A switch off the VPN adds the package
        // and a switch onto it removes the package, as the asserts show for bank.
        val next = PerAppRoutingPolicy.applyToggle(PerAppLockSource.bypassSet(), pkg, throughVpn, hard)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", LinkedHashSet(next))
        // Both flags are set on every switch, so tunnel always sees per-app proxy on in bypass
        // mode.
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        MmkvManager.encodeSettings("pref_per_app_proxy", true)
    }

    @Test
    fun tunnelPackagesFollowStoredChoicesAndTheRuLock() {
        // Marks seeding as done first, so the bypass set holds only what choose writes.
        PerAppLockSource.markSeeded()
        choose(bank, throughVpn = false)
        // The RU lock is not the user's to switch.
        choose(ru, throughVpn = true)
        // After both switches only bank is stored; the request to tunnel ru left no trace.
        assertEquals(setOf(bank), PerAppLockSource.bypassSet())

        // Only the chat app goes through the tunnel: the bank is bypassed by choice, the RU app by the lock.
        assertEquals(listOf(chat) to emptyList<String>(), tunnel(lockdown = false))
        // Under always-on lockdown nothing may leave the tunnel, so the lock is dropped.
        assertEquals(setOf(ru, chat), tunnel(lockdown = true).first.toSet())

        choose(bank, throughVpn = true)
        assertEquals(setOf(bank, chat), tunnel(lockdown = false).first.toSet())

        // Global mode: everything through the tunnel but the app itself and the installed RU lock.
        MmkvManager.encodeSettings("pref_routing_mode", "global")
        // In global mode nothing is allowed, and the disallow list is exactly self then ru. Bank
        // and chat need no call because everything else goes through the tunnel.
        assertEquals(emptyList<String>() to listOf(self, ru), tunnel(lockdown = false))
    }

    @Test
    fun anOldSeededSetLosesTheRetiredSeedOnce() {
        val retired = PerAppDefaults.SEED_V1.first()
        // Fakes a set seeded under seed version 1 that still holds a retired seed next to the
        // user's bank.
        MmkvManager.encodeSettings("pref_per_app_seeded", true)
        MmkvManager.encodeSettings("pref_per_app_seed_version", 1)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", linkedSetOf(retired, bank))

        // Reading the set migrates it: the retired entry is dropped and the seed version is raised
        // to 2, so the next read does not migrate again.
        assertEquals(setOf(bank), PerAppLockSource.bypassSet())
        assertEquals(2, MmkvManager.decodeSettingsInt("pref_per_app_seed_version", 0))
        // The user's own (unseeded) set is never migrated.
        MmkvManager.encodeSettings("pref_per_app_seeded", false)
        MmkvManager.encodeSettings("pref_per_app_proxy_set", linkedSetOf(retired))
        assertEquals(setOf(retired), PerAppLockSource.bypassSet())
    }

    @Test
    fun planFallsBackWhenNoAppIsLeftForTheAllowlist() {
        // Of the launchable packages, self is excluded, bank is bypassed and ru is locked, so no
        // app is left to allow.
        val plan = PerAppRoutingPolicy.resolveTunnelPlan(
            routingMode = "white_russia", perAppProxyEnabled = true, bypassSet = setOf(bank),
            installedLaunchable = setOf(self, bank, ru), selfPackage = self, hardCore = setOf(ru),
            installedAll = null, lockdownActive = false,
        )
        assertEquals(PerAppMode.LEGACY_DENYLIST, plan.mode)
        assertFalse(plan.stripRuDirect)
        val program = PerAppRoutingPolicy.l1Program(plan, setOf(bank), bypassSelf = false, self = self)
        // The denylist is the bypass set plus the locked ru, with no fallback list. Self is absent
        // because bypassSelf is false.
        assertEquals(L1Program(L1Kind.DISALLOW, setOf(bank, ru), emptySet()), program)
    }

    @Test
    fun refusedAllowCallsFallBackToDisallowingTheLock() {
        val program = L1Program(L1Kind.ALLOW, setOf(chat), fallbackDisallow = setOf(self, ru))
        val disallowed = mutableListOf<String>()
        // Every allow call throws, and of the disallow calls only the one for ru throws, so the
        // program must drop to its fallback list.
        val result = PerAppRoutingPolicy.executeL1(
            program,
            allow = { throw IllegalArgumentException(it) },
            disallow = { if (it == ru) throw IllegalArgumentException(it) else disallowed += it },
        )
        // The expected result pairs the one disallow that went through (self) with the two
        // packages whose calls were refused (chat and ru).
        assertEquals(L1Result(setOf(self), setOf(chat, ru), usedFallback = true), result)
        assertEquals(listOf(self), disallowed)
    }

    @Test
    fun applyDecisionRestartsOnlyWhatChanged() {
        val base = TunnelPlan(PerAppMode.PERAPP_ALLOWLIST, setOf(chat), true, setOf(ru))
        // With no previous plan, everything is applied: both layers, a reestablish and an Xray
        // restart.
        assertEquals(ApplyDecision(ApplyKind.L1_AND_L2, true, true), PerAppRoutingPolicy.decideApply(null, base))
        assertEquals(ApplyDecision(ApplyKind.NONE, false, false), PerAppRoutingPolicy.decideApply(base, base.copy()))
        // Changing only the tunneled apps needs the tunnel rebuilt but no Xray restart.
        assertEquals(
            ApplyDecision(ApplyKind.L1_ONLY, needsReestablish = true, needsXrayRestart = false),
            PerAppRoutingPolicy.decideApply(base, base.copy(inTunApps = setOf(chat, bank))),
        )
        // Changing stripRuDirect is what forces the Xray restart.
        assertTrue(PerAppRoutingPolicy.decideApply(base, base.copy(stripRuDirect = false)).needsXrayRestart)
    }

    @Test
    fun serverControlEditsTheBakedLockOnlyWithScopeAll() {
        val baked = setOf(ru, bank)
        // With scope "some" the lists are ignored and the baked set comes back unchanged.
        assertEquals(baked, HardBypassPolicy.effective(baked, ServerBypassControl(false, "some", listOf(chat), listOf(ru)), self))
        // With scope "all", the flag false and empty lists, the baked set is cleared.
        assertEquals(emptySet<String>(), HardBypassPolicy.effective(baked, ServerBypassControl(false, "all", emptyList(), emptyList()), self))
        // Additions never take the app itself, an always-tunneled app, a malformed name or a removed one.
        val control = ServerBypassControl(true, "all", listOf("ru.example.shop", self, chat, "bad-name", bank), listOf(bank))
        // With the flag true the baked set is the base. Bank is removed, and of the additions only
        // "ru.example.shop" is kept.
        assertEquals(setOf(ru, "ru.example.shop"), HardBypassPolicy.effective(baked, control, self))
    }
}
