package ru.valvotra.vpn.ui.compose

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.IntentFilter
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performTextInput
import java.net.Socket
import java.util.concurrent.TimeUnit
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import ru.valvotra.vpn.handler.V2RayServiceManager
import ru.valvotra.vpn.service.TunBuilderShadow
import ru.valvotra.vpn.service.V2RayVpnService
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import androidx.test.core.app.ApplicationProvider
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVpnService
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.SettingsManager
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/** ComposeMainActivity on the app's real Hilt graph, against the stand-in backend. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class MainActivityTest {
    companion object {
        private lateinit var backend: StandInBackend

        /** Before the host creates the app, so that its clients point at the stand-in. */
        @JvmStatic @BeforeClass
        fun startBackend() {
            backend = StandInBackend.startForApp().apply { addPromoCode("WELCOME30", 30); addPromoCode("FRIEND7", 7) }
        }

        @JvmStatic @AfterClass
        fun stopBackend() {
            backend.stop()
            ShadowVpnService.reset()
        }
    }

    @get:Rule val rule = createEmptyComposeRule()

    private fun start(extra: Boolean = false): ComposeMainActivity {
        val intent = Intent(ApplicationProvider.getApplicationContext(), ComposeMainActivity::class.java)
        if (extra) intent.putExtra(ComposeMainActivity.EXTRA_OPEN_UPDATE_READY, true)
        // The system starts androidx.startup's provider (WorkManager, process lifecycle) with the app, once per process.
        if (!WorkManager.isInitialized()) Robolectric.buildContentProvider(InitializationProvider::class.java).create("ru.valvotra.vpn.androidx-startup")
        // The mascot stage and the island animate for ever: the test clock is driven by hand.
        rule.mainClock.autoAdvance = false
        return Robolectric.buildActivity(ComposeMainActivity::class.java, intent).setup().get()
    }

    /** 100 ms of the test clock and of the main looper's clock together; network answers arrive meanwhile. */
    private fun step() {
        rule.mainClock.advanceTimeBy(100)
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS)
        Thread.sleep(50)
    }

    /** Steps until [condition] holds. */
    private fun waitFor(condition: () -> Boolean) {
        repeat(200) {
            if (condition()) return
            step()
        }
        assertTrue("not reached in time; on screen: ${onScreen()}", condition())
    }

    private fun onScreen() = rule.onAllNodes(hasText("", substring = true), useUnmergedTree = true).fetchSemanticsNodes()
        .joinToString(" | ") { it.config.getOrElse(SemanticsProperties.Text) { emptyList() }.joinToString() }

    private fun shown(text: String, unmerged: Boolean = false) =
        waitFor { rule.onAllNodesWithText(text, substring = true, useUnmergedTree = unmerged).fetchSemanticsNodes().isNotEmpty() }

    /** Lets screens and sheets finish sliding in (about a second of both clocks). */
    private fun settle() = repeat(10) { step() }

    private fun tap(text: String) {
        shown(text, unmerged = true)
        settle()
        // The clickable node that holds the text, else the text itself.
        val merged = rule.onAllNodesWithText(text)
        (if (merged.fetchSemanticsNodes().isNotEmpty()) merged else rule.onAllNodesWithText(text, useUnmergedTree = true)).onFirst().performClick()
    }

    /** The unprompted modals of a fresh device are closed: the important news, then the trial-over offer (once per install). */
    private fun closeModals() {
        shown("Понятно")
        rule.onNodeWithText("Понятно").performClick()
        // The offer slides in and takes taps after that.
        repeat(3) { settle() }
        if (rule.onAllNodesWithContentDescription("Close").fetchSemanticsNodes().isNotEmpty()) {
            rule.onAllNodesWithContentDescription("Close").onFirst().performClick()
        }
    }

    @Test
    fun opensWithFourTabsAndTheUpdateNotificationOpensProfile() {
        start(extra = true)
        shown("Настройки")
        listOf("VPN", "Профиль", "Новости", "Настройки").forEach { rule.onNodeWithText(it, useUnmergedTree = true).assertExists() }
        // The profile tab's own menu is on screen.
        shown("Управление")
    }

    @Test
    fun importantNewsOpensFirstAndTheNewsTabListsTheNews() {
        start()
        shown("Плановые работы")
        closeModals()
        // Under them, the VPN tab's server card with the stand-in's choice.
        shown("Выбор сервера")
        tap("Новости")
        shown("Новые серверы")
        shown("Добавлены серверы в Латвии.")
    }

    @Test
    fun settingsTogglesAreStoredAndPerAppRoutingOpensAndBackClosesIt() {
        val activity = start()
        closeModals()
        tap("Настройки")
        val before = MmkvManager.decodeStartOnBoot()
        tap("Автоподключение")
        waitFor { MmkvManager.decodeStartOnBoot() != before }
        tap("Весь трафик через VPN")
        waitFor { MmkvManager.decodeSettingsString("pref_routing_mode") == "global" }
        tap("Приложения без VPN")
        shown("Поиск")
        settle()
        // One Back closes the list; the settings tab stays under it.
        activity.onBackPressedDispatcher.onBackPressed()
        settle()
        assertTrue(rule.onAllNodesWithText("Поиск", substring = true, useUnmergedTree = true).fetchSemanticsNodes().isEmpty())
        shown("Приложения без VPN")
    }

    @Test
    fun profileCopiesTheReferralCodeAndActivatesAPromoCode() {
        val activity = start()
        closeModals()
        tap("Профиль")
        waitFor { rule.onAllNodesWithContentDescription("Копировать", useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Копировать", useUnmergedTree = true).performClick()
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        assertTrue(clipboard.primaryClip!!.getItemAt(0).text.startsWith("S"))

        tap("Промокод")
        shown("Введите код активации")
        settle()
        rule.onNode(hasSetTextAction()).performTextInput("WELCOME30")
        tap("АКТИВИРОВАТЬ")
        // The success window opens; the card then shows the active subscription.
        waitFor { rule.onAllNodesWithTag("success_window").fetchSemanticsNodes().isNotEmpty() }
        val vm = ViewModelProvider(activity)[VpnViewModel::class.java]
        waitFor { vm.appState.value.subscription?.status == "active" }
    }

    @Test
    fun purchaseFromTheSubscriptionCardEndsAtTheBankWithAnUnpaidBill() {
        val activity = start()
        closeModals()
        // The card on the VPN tab (on the profile tab the update banner lies over its button). The
        // tests of this class share one device: a code another test activated makes it a renewal.
        waitFor { rule.onAllNodesWithText("ОФОРМИТЬ").fetchSemanticsNodes().size + rule.onAllNodesWithText("ПРОДЛИТЬ").fetchSemanticsNodes().size > 0 }
        tap(if (rule.onAllNodesWithText("ОФОРМИТЬ").fetchSemanticsNodes().isNotEmpty()) "ОФОРМИТЬ" else "ПРОДЛИТЬ")
        tap("3 мес")
        settle()
        rule.onNodeWithTag("subscription_pay").performClick()
        shown("на 3 месяца")
        tap("ОПЛАТИТЬ")
        // The bank page opens outside the app (the start asked for the notification permission before).
        var bank: Intent? = null
        waitFor {
            bank = shadowOf(activity).nextStartedActivity
            bank?.action == Intent.ACTION_VIEW
        }
        assertTrue(bank!!.dataString!!.startsWith("http"))
        // Nobody pays: one bill, and no success window.
        assertEquals(1, backend.paymentIds().size)
        settle()
        assertTrue(rule.onAllNodesWithTag("success_window").fetchSemanticsNodes().isEmpty())
    }

    @Test
    @Config(shadows = [TunBuilderShadow::class])
    fun powerButtonAsksForConsentConnectsCountsTrafficAppliesAPerAppChangeAndDisconnects() {
        val activity = start()
        closeModals()
        val vm = ViewModelProvider(activity)[VpnViewModel::class.java]
        // The device is on a validated network with internet.
        val cm = activity.getSystemService(ConnectivityManager::class.java)!!
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        })
        // Two apps the user can route.
        val apps = listOf("com.example.bank", "com.example.maps").map { ComponentName(it, "$it.Main") }
        apps.forEach { app ->
            shadowOf(activity.packageManager).apply {
                addActivityIfNotPresent(app)
                addIntentFilterForActivity(app, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
            }
        }
        vm.activateShareCode("FRIEND7") {}
        waitFor { vm.appState.value.subscription?.status == "active" && vm.appState.value.connectionUuid != null }
        ShadowVpnService.setPrepareResult(Intent("consent"))
        vm.toggleVpn(vm.appState.value.connectionUuid, byButton = true)

        var consent: Intent? = null
        // (the start asked for the notification permission before)
        waitFor {
            consent = shadowOf(activity).nextStartedActivityForResult?.intent
            consent?.action == "consent"
        }
        assertEquals("consent", consent!!.action)
        ShadowVpnService.setPrepareResult(null)
        shadowOf(activity).receiveResult(consent, Activity.RESULT_OK, null)
        val app = ApplicationProvider.getApplicationContext<Application>()
        var started: Intent? = null
        waitFor {
            started = shadowOf(app).nextStartedService
            started != null
        }
        assertEquals(V2RayVpnService::class.java.name, started!!.component!!.className)
        Robolectric.buildService(V2RayVpnService::class.java, started).create().startCommand(0, 1)
        waitFor { vm.vpnState.value == VpnState.CONNECTED }
        // Bytes sent through the SOCKS inbound reach the app's traffic counters.
        Socket("127.0.0.1", SettingsManager.getSocksPort()).use { it.getOutputStream().write(ByteArray(12_288)) }
        waitFor { vm.trafficStats.value.uplink >= 12_288L }

        // Both apps go through the tunnel. A per-app change, once the sheet closes, is applied to the
        // running tunnel: it is built again without the app taken out.
        assertEquals(apps.map { it.packageName }.toSet(), TunBuilderShadow.last!!.allowed.toSet())
        vm.setAppRouting(apps[0].packageName, throughVpn = false)
        vm.applyPerAppAndRestartIfRunning()
        waitFor { TunBuilderShadow.last!!.allowed == listOf(apps[1].packageName) }

        vm.toggleVpn(vm.appState.value.connectionUuid, byButton = true)
        waitFor { vm.vpnState.value == VpnState.DISCONNECTED && !V2RayServiceManager.isRunning() }
    }
}
