package ru.valvotra.vpn.ui.compose

import android.Manifest
import android.content.Intent
import android.net.VpnService
import android.os.Bundle

import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalFontFamilyResolver
import androidx.core.splashscreen.SplashScreen.Companion.installSplashScreen
import androidx.core.view.WindowCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle

import coil.ImageLoader

import dagger.hilt.android.AndroidEntryPoint

import javax.inject.Inject

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.launch

import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.handler.V2RayServiceManager
import ru.valvotra.vpn.ui.compose.theme.ValvotraVpnTheme
import ru.valvotra.vpn.ui.compose.theme.preloadAppFonts
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

/**
 * Compose root activity.
 *
 * Owns the framework-side glue the VPN service needs: the runtime
 * POST_NOTIFICATIONS permission request, the VpnService.prepare consent
 * flow, and the call into [V2RayServiceManager.startVServiceFromToggle].
 * The UI itself is set up with [setContent].
 */
@AndroidEntryPoint
class ComposeMainActivity : Hilt_ComposeMainActivity() {

    /** Injected by Hilt. */
    @Inject lateinit var apiRepository: ApiRepository

    /** Injected by Hilt. */
    @Inject lateinit var imageLoader: ImageLoader

    /**
     * Activity-scoped [VpnViewModel] for the activity-result callbacks: the
     * VPN consent receiver and the "unknown sources" round-trip both need to
     * tell the VM the answer ([VpnViewModel.connectAbandoned] /
     * [VpnViewModel.onUnknownSourcesPermissionResult]), and their launchers
     * are registered with the activity rather than inside a Composable.
     */
    private val vpnViewModelForResults: VpnViewModel by viewModels()

    /** Bumped every time an intent carries [EXTRA_OPEN_UPDATE_READY], so
     *  Compose reacts to repeated notification taps. */
    internal val openProfileFromNotification = androidx.compose.runtime.mutableIntStateOf(0)

    /** System "Install unknown apps" toggle re-entry path.
     *
     * On return we (1) read the live `canRequestPackageInstalls()` state,
     * and (2) hand the answer to [vpnViewModelForResults.onUnknownSourcesPermissionResult].
     *
     * The result code is ignored; only the live permission state is used. */
    internal val unknownSourcesLauncher: androidx.activity.result.ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // canRequestPackageInstalls exists only from API 26, so older releases count as
            // granted.
            val granted = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                packageManager.canRequestPackageInstalls()
            } else {
                true
            }
            android.util.Log.i(TAG, "unknown-sources round-trip returned, " +
                "canRequestPackageInstalls=$granted")
            vpnViewModelForResults.onUnknownSourcesPermissionResult(granted)
        }

    /** OS-level VPN consent dialog. Granted → runs `startVServiceFromToggle`,
     *  denied/cancelled → tells the VM the connect attempt was abandoned. */
    private val vpnPermissionLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == RESULT_OK) {
                android.util.Log.i(TAG, "VPN permission granted, starting service")
                startVpnOrSay {
                    V2RayServiceManager.startVServiceFromToggle(this)
                }
            } else {
                android.util.Log.w(TAG, "VPN permission denied")
                // Any non-OK result, including back-press cancellation, ends the connect attempt
                // in the VM.
                vpnViewModelForResults.connectAbandoned()
            }
        }

    /** Runtime POST_NOTIFICATIONS request. */
    private val notificationPermissionLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {
            // The answer is not used.
        }

    /**
     * Asks [vm] to refresh the profile and returns its subscription, or null
     * if no answer arrives within [ME_WAIT_MS].
     */
    internal suspend fun freshSubscription(vm: VpnViewModel): ru.valvotra.vpn.data.model.SubscriptionInfo? {
        val deferred = CompletableDeferred<ru.valvotra.vpn.data.model.SubscriptionInfo?>()
        // complete() only takes the first value, so repeated callbacks cannot change the result.
        vm.refreshMe { me -> deferred.complete(me?.subscription) }
        // Returns null on timeout after 4,000 ms, and also when the refresh reports no profile or
        // no subscription. A late callback only completes an abandoned deferred and has no effect.
        return kotlinx.coroutines.withTimeoutOrNull(ME_WAIT_MS) { deferred.await() }
    }

    fun requestVpnPermissionAndStart() {
        startVpnOrSay {
            // VpnService.prepare returns an Intent while consent is still missing.
            val prepareIntent = VpnService.prepare(this)
            if (prepareIntent != null) {
                // First-run path: ask the user to grant VPN consent. The
                // launcher's callback finishes the start flow.
                android.util.Log.i(TAG, "Requesting VPN permission from user")
                // Only the launcher callback continues from here, either starting the service or
                // calling connectAbandoned.
                vpnPermissionLauncher.launch(prepareIntent)
            } else {
                android.util.Log.i(TAG, "VPN permission already granted")
                // Consent already exists, so the service starts without a dialog. An exception
                // here goes through the same single retry.
                V2RayServiceManager.startVServiceFromToggle(this)
            }
        }
    }

    /**
     * Run [start] (`VpnService.prepare` + service launch). On failure it is
     * retried once via `window.decorView.post { … }`; if the retry fails too,
     * the VM is told through [VpnViewModel.startRefused].
     */
    private fun startVpnOrSay(allowRetry: Boolean = true, start: () -> Unit) {
        try {
            start()
        } catch (e: Exception) {
            android.util.Log.w(TAG, "VPN not started: ${e::class.java.simpleName}")
            // Reaching here means the posted retry also threw, so the VM is told instead of
            // waiting for a service that never starts.
            if (!allowRetry) {
                // Retry also failed → tell the VM so it stops spinning.
                vpnViewModelForResults.startRefused()
                return
            }
            // Posting defers the second attempt until the main thread finishes its current
            // message. Passing allowRetry = false caps the flow at two attempts, so a repeating
            // failure cannot loop.
            window.decorView.post { startVpnOrSay(allowRetry = false, start) }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleDeepLink(intent)
        if (intent.getBooleanExtra(EXTRA_OPEN_UPDATE_READY, false)) {
            // Incrementing rather than setting true changes the state on every tap, so Compose
            // reacts even when the extra repeats.
            openProfileFromNotification.intValue = openProfileFromNotification.intValue + 1
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Read before super.onCreate. A VPN transport already up on the active network counts as a
        // warm start even when savedInstanceState is null.
        val vpnActiveBySystem = isVpnActiveBySystem()
        // Cold start: no saved state, no configuration change and no VPN already up.
        val isColdStart = savedInstanceState == null && !isChangingConfigurations && !vpnActiveBySystem
        android.util.Log.d(
            "DIAG_MAIN",
            "onCreate: isColdStart=$isColdStart, " +
                "savedInstanceState=${savedInstanceState != null}, " +
                "isChangingConfigurations=$isChangingConfigurations, " +
                "isVpnRunning=$vpnActiveBySystem",
        )
        // The androidx splash screen must be installed before super.onCreate, so this order has to
        // stay.
        installSplashScreen()
        // Edge-to-edge with a transparent dark navigation bar style.
        enableEdgeToEdge(navigationBarStyle = SystemBarStyle.dark(Color.Transparent.toArgb()))
        super.onCreate(savedInstanceState)

        // POST_NOTIFICATIONS dance — only API 33+ needs it.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != android.content.pm.PackageManager.PERMISSION_GRANTED
        ) {
            // This runs on every onCreate while the permission is not granted, including
            // recreation after a configuration change.
            notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        // Notification deep-link target from the launching intent.
        intent?.getBooleanExtra(EXTRA_OPEN_UPDATE_READY, false)?.let {
            // Same counter bump as onNewIntent, applied to the intent that created the activity.
            if (it) openProfileFromNotification.intValue = openProfileFromNotification.intValue + 1
        }

        // Activity-result event pump: VM → this Activity.
        //
        // The Compose side dispatches side effects onto this flow. It is
        // collected only while the Activity is at least STARTED.
        lifecycleScope.launch {
            // Collection is cancelled when the activity drops below STARTED and restarts on the
            // next start, so permission launches only happen while the activity is visible.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                vpnViewModelForResults.vpnEvent.collect { event ->
                    when (event) {
                        is VpnViewModel.VpnEvent.RequestVpnPermission -> {
                            requestVpnPermissionAndStart()
                        }
                    }
                }
            }
        }

        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContent {
            ValvotraVpnTheme {
                val fontResolver = LocalFontFamilyResolver.current
                LaunchedEffect(Unit) { preloadAppFonts(fontResolver) }
                // isColdStart is captured once per onCreate and passed unchanged to the content.
                MainScreenContent(isColdStart = isColdStart)
            }
        }
    }

    private fun handleDeepLink(intent: Intent) {
        val uri = intent.data ?: return
        // This deep link is only logged and triggers no other action.
        if (uri.scheme == "valvotra" && uri.host == "payment-return") {
            android.util.Log.i(TAG, "Payment return deep link received")
        }
    }

    /**
     * Any exception, a missing active network or missing capabilities all count as no VPN.
     */
    private fun isVpnActiveBySystem(): Boolean = try {
        val cm = getSystemService(android.content.Context.CONNECTIVITY_SERVICE)
            as android.net.ConnectivityManager
        val net = cm.activeNetwork ?: return false
        val caps = cm.getNetworkCapabilities(net) ?: return false
        caps.hasTransport(android.net.NetworkCapabilities.TRANSPORT_VPN)
    } catch (_: Exception) { false }

    companion object {
        private const val TAG = "ComposeMainActivity"
        /** Timeout for the profile refresh in [freshSubscription]. */
        private const val ME_WAIT_MS = 4_000L

        /** Intent extra set when the activity is opened from the update-ready notification. */
        const val EXTRA_OPEN_UPDATE_READY = "open_update_ready"
    }
}
