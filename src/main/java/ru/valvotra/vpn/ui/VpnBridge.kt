package ru.valvotra.vpn.ui

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.util.Log
import android.webkit.JavascriptInterface
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.valvotra.vpn.handler.AngConfigManager
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.V2RayServiceManager
import ru.valvotra.vpn.updater.AppUpdater

/**
 * VpnBridge — JavaScript interface exposed to the WebView.
 *
 * Provides VPN control, state queries, and device info to the WebView-based UI.
 * Long-running work is dispatched to the IO thread and UI work to the main thread.
 */
class VpnBridge(private val activity: MainActivity) {

    companion object {
        private const val TAG = "VpnBridge"

        private const val MMKV_ID_DEVICE = "DEVICE_INFO"
        private const val KEY_DEVICE_ID = "DEVICE_ID"
        private const val KEY_OLD_DEVICE_ID = "OLD_DEVICE_ID"
        private const val KEY_MIGRATED = "DEVICE_ID_MIGRATED"
    }

    // ── State tracking ──

    enum class VpnStatus(val jsValue: String) {
        CONNECTED("connected"),
        CONNECTING("connecting"),
        DISCONNECTED("disconnected"),
        ERROR("error")
    }

    /**
     * Written from the IO coroutine, the main thread and the WebView's JavaScript bridge thread,
     * so every reader needs to see the latest value.
     */
    @Volatile
    var currentStatus: VpnStatus = VpnStatus.DISCONNECTED

    // ═══════════════════════════════════════════════════════════════
    // VPN Control
    // ═══════════════════════════════════════════════════════════════

    /**
     * Start the VPN with a subscription URL.
     * Downloads the config, imports it, selects the first server, and requests VPN permission.
     */
    @JavascriptInterface
    fun startVpn(subscriptionUrl: String): Boolean {
        Log.i(TAG, "startVpn called with URL: ${subscriptionUrl.take(50)}...")

        // An already running tunnel counts as success; the subscription is not downloaded again
        // and the server is not changed.
        if (V2RayServiceManager.isRunning()) {
            Log.w(TAG, "VPN already running")
            return true
        }

        // The page is told "connecting" before the download starts; the real outcome arrives later
        // through onVpnStatusChanged.
        currentStatus = VpnStatus.CONNECTING
        notifyStatusChange(VpnStatus.CONNECTING)

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Download and import subscription
                val subContent = downloadSubscription(subscriptionUrl)
                // Null covers a non-200 response and any network exception; an empty body is
                // treated the same way.
                if (!subContent.isNullOrEmpty()) {
                    val configResult = AngConfigManager.importBatchConfig(
                        subContent, "valvotra_sub_default", false
                    )
                    val imported = configResult.component1()
                    // A result of zero or less means nothing usable was parsed; the attempt stops
                    // here with ERROR.
                    if (imported <= 0) {
                        Log.e(TAG, "No configs imported from subscription")
                        currentStatus = VpnStatus.ERROR
                        notifyStatusChange(VpnStatus.ERROR)
                        return@launch
                    }
                    Log.i(TAG, "Imported $imported configs")

                    // Select first server if none selected
                    if (MmkvManager.getSelectServer().isNullOrEmpty()) {
                        val servers = MmkvManager.decodeServerList()
                        if (servers.isNotEmpty()) {
                            MmkvManager.setSelectServer(servers[0])
                            Log.i(TAG, "Selected first server: ${servers[0]}")
                        }
                    }

                    // Request VPN permission and start
                    withContext(Dispatchers.Main) {
                        try {
                            activity.requestVpnPermissionAndStart()
                        } catch (e: Exception) {
                            Log.e(TAG, "requestVpnPermissionAndStart failed", e)
                            currentStatus = VpnStatus.ERROR
                            notifyStatusChange(VpnStatus.ERROR)
                        }
                    }
                } else {
                    Log.e(TAG, "Failed to download subscription")
                    currentStatus = VpnStatus.ERROR
                    notifyStatusChange(VpnStatus.ERROR)
                }
            } catch (e: Exception) {
                Log.e(TAG, "startVpn failed", e)
                currentStatus = VpnStatus.ERROR
                notifyStatusChange(VpnStatus.ERROR)
            }
        }
        // This only means the attempt was scheduled, not that the tunnel came up.
        return true
    }

    /**
     * Stop the VPN tunnel.
     */
    @JavascriptInterface
    fun stopVpn() {
        Log.i(TAG, "stopVpn called")
        // currentStatus is not changed here; getStatus() and syncStatusToWebView() drop CONNECTED
        // once the service is no longer running.
        V2RayServiceManager.stopVService(activity)
    }

    /**
     * Reconnect to the last used server.
     * Unlike startVpn(), does NOT download subscription or change server selection —
     * only reconnects to the user's already selected server.
     */
    @JavascriptInterface
    fun reconnect(): Boolean {
        Log.i(TAG, "reconnect called")

        if (V2RayServiceManager.isRunning()) {
            return true
        }

        // Ensure a server is still selected
        val selectedId = MmkvManager.getSelectServer()
        // This is the only path that returns false, and it sends no status callback.
        if (selectedId.isNullOrEmpty()) {
            Log.e(TAG, "No server selected for reconnect")
            return false
        }

        currentStatus = VpnStatus.CONNECTING
        notifyStatusChange(VpnStatus.CONNECTING)

        activity.runOnUiThread {
            try {
                activity.requestVpnPermissionAndStart()
            } catch (e: Exception) {
                Log.e(TAG, "requestVpnPermissionAndStart failed in reconnect", e)
                currentStatus = VpnStatus.ERROR
                notifyStatusChange(VpnStatus.ERROR)
            }
        }
        return true
    }

    // ═══════════════════════════════════════════════════════════════
    // State Queries
    // ═══════════════════════════════════════════════════════════════

    /**
     * Get the current VPN status.
     * Returns: "connected", "connecting", "disconnected", or "error"
     */
    @JavascriptInterface
    fun getStatus(): String {
        // Check actual service state first
        val isRunning = V2RayServiceManager.isRunning()
        // Only CONNECTED is reconciled with the service. CONNECTING and ERROR stay as they are
        // while the service is down. The update is silent and no JavaScript callback is sent.
        if (isRunning && currentStatus != VpnStatus.CONNECTED) {
            currentStatus = VpnStatus.CONNECTED
        } else if (!isRunning && currentStatus == VpnStatus.CONNECTED) {
            currentStatus = VpnStatus.DISCONNECTED
        }
        return currentStatus.jsValue
    }

    /**
     * Check if the VPN tunnel is currently active.
     */
    @JavascriptInterface
    fun isVpnActive(): Boolean {
        return V2RayServiceManager.isRunning()
    }

    /**
     * Get real-time traffic statistics.
     * Returns JSON: {"uplink":bytes,"downlink":bytes}
     */
    @JavascriptInterface
    fun getTrafficStats(): String {
        return try {
            val up = V2RayServiceManager.queryStats("proxy", "uplink")
            val down = V2RayServiceManager.queryStats("proxy", "downlink")
            JSONObject().apply {
                put("uplink", up)
                put("downlink", down)
            }.toString()
        } catch (e: Exception) {
            Log.e(TAG, "getTrafficStats failed", e)
            """{"uplink":0,"downlink":0}"""
        }
    }

    /**
     * Get the app version name.
     */
    @JavascriptInterface
    fun getAppVersion(): String {
        // The same version literal appears in the User-Agent in downloadSubscription; change both
        // together.
        return "1.0.44"
    }

    /**
     * Get the currently selected server name.
     */
    @JavascriptInterface
    fun getCurrentServer(): String {
        return try {
            val serverId = MmkvManager.getSelectServer() ?: return ""
            val config = MmkvManager.decodeServerConfig(serverId) ?: return ""
            // The remarks are preferred, then the host; a missing host gives "".
            config.remarks.ifEmpty { config.server ?: "" }
        } catch (e: Exception) {
            ""
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Device Info
    // ═══════════════════════════════════════════════════════════════

    /**
     * Get the device ID.
     * Uses ANDROID_ID as primary source.
     * On first call, a previously stored ID is kept as the old device ID
     * and the stored ID is switched to ANDROID_ID.
     */
    @JavascriptInterface
    fun getDeviceId(): String {
        return try {
            val androidId = Settings.Secure.getString(
                activity.contentResolver,
                Settings.Secure.ANDROID_ID
            )

            // This specific value is handled exactly like a missing ANDROID_ID and falls through
            // to the stored UUID path.
            if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
                // Multi-process mode lets every process of the app read the same stored ID.
                val mmkv = MMKV.mmkvWithID(MMKV_ID_DEVICE, MMKV.MULTI_PROCESS_MODE)

                // Migration: save the previously stored ID and switch to ANDROID_ID
                if (!mmkv.decodeBool(KEY_MIGRATED, false)) {
                    val oldUuid = mmkv.decodeString(KEY_DEVICE_ID)
                    // The old ID is kept only when it differs, so getOldDeviceId() stays empty for
                    // installs that already stored ANDROID_ID.
                    if (!oldUuid.isNullOrEmpty() && oldUuid != androidId) {
                        mmkv.encode(KEY_OLD_DEVICE_ID, oldUuid)
                        Log.i(TAG, "Migration: saved old device ID: ${oldUuid.take(8)}...")
                    }
                    mmkv.encode(KEY_DEVICE_ID, androidId)
                    mmkv.encode(KEY_MIGRATED, true)
                    Log.i(TAG, "Migrated device ID to ANDROID_ID: ${androidId.take(8)}...")
                }

                return androidId
            }

            // The migration flag is not set on this path. If ANDROID_ID becomes available later,
            // this UUID is saved as the old ID.
            Log.w(TAG, "ANDROID_ID unavailable, falling back to UUID")
            val mmkv = MMKV.mmkvWithID(MMKV_ID_DEVICE, MMKV.MULTI_PROCESS_MODE)
            return mmkv.decodeString(KEY_DEVICE_ID)?.ifEmpty { null } ?: run {
                val uuid = java.util.UUID.randomUUID().toString()
                // The UUID is persisted so later calls return the same value.
                mmkv.encode(KEY_DEVICE_ID, uuid)
                uuid
            }
        } catch (e: Exception) {
            Log.e(TAG, "getDeviceId failed", e)
            try {
                val androidId = Settings.Secure.getString(
                    activity.contentResolver,
                    Settings.Secure.ANDROID_ID
                )
                if (!androidId.isNullOrEmpty() && androidId != "9774d56d682e549c") {
                    return androidId
                }
            } catch (_: Exception) { }
            // This last resort is not stored, so each failing call returns a different ID.
            return java.util.UUID.randomUUID().toString()
        }
    }

    /**
     * Get the saved old device ID (from before the migration).
     * Returns empty string if no migration happened.
     */
    @JavascriptInterface
    fun getOldDeviceId(): String {
        return try {
            val mmkv = MMKV.mmkvWithID(MMKV_ID_DEVICE, MMKV.MULTI_PROCESS_MODE)
            mmkv.decodeString(KEY_OLD_DEVICE_ID) ?: ""
        } catch (e: Exception) {
            Log.e(TAG, "getOldDeviceId failed", e)
            ""
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Utilities
    // ═══════════════════════════════════════════════════════════════

    /**
     * Open a URL in the system browser.
     */
    @JavascriptInterface
    fun openExternalUrl(url: String): Boolean {
        return try {
            val uri = Uri.parse(url)
            // Only allow http/https schemes
            if (uri.scheme != "http" && uri.scheme != "https") {
                Log.w(TAG, "openExternalUrl blocked non-http scheme: ${uri.scheme}")
                return false
            }
            val intent = Intent(Intent.ACTION_VIEW, uri)
            activity.startActivity(intent)
            Log.i(TAG, "Opened external URL: $url")
            true
        } catch (e: Exception) {
            Log.e(TAG, "openExternalUrl failed: $url", e)
            false
        }
    }

    /**
     * Check for an app update via AppUpdater.
     */
    @JavascriptInterface
    fun checkUpdate() {
        Log.i(TAG, "checkUpdate called — launching AppUpdater")
        AppUpdater(activity).checkAndUpdate(false)
    }

    /**
     * Get the navigation bar height in DP for bottom inset padding.
     */
    @JavascriptInterface
    fun getNavigationBarHeight(): Int {
        return try {
            val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
                ?.getInsets(WindowInsetsCompat.Type.navigationBars())
            // Converts pixels to dp with truncation: 131 px at density 2.625 gives 49.9, returned
            // as 49. A view that is not yet attached gives null insets and returns 0.
            val density = activity.resources.displayMetrics.density
            ((insets?.bottom ?: 0) / density).toInt()
        } catch (e: Exception) {
            Log.e(TAG, "getNavigationBarHeight failed", e)
            0
        }
    }

    /**
     * Get the status bar height in DP for top inset padding.
     */
    @JavascriptInterface
    fun getStatusBarHeight(): Int {
        return try {
            val insets = ViewCompat.getRootWindowInsets(activity.window.decorView)
                ?.getInsets(WindowInsetsCompat.Type.statusBars())
            val density = activity.resources.displayMetrics.density
            ((insets?.top ?: 0) / density).toInt()
        } catch (e: Exception) {
            Log.e(TAG, "getStatusBarHeight failed", e)
            0
        }
    }

    // ═══════════════════════════════════════════════════════════════
    // Internal helpers
    // ═══════════════════════════════════════════════════════════════

    /**
     * Notify the WebView of a VPN status change via JavaScript callback.
     */
    fun notifyStatusChange(status: VpnStatus) {
        currentStatus = status
        // currentStatus changes at once on the calling thread; the JavaScript callback is posted
        // to the UI thread because callers include the IO coroutine.
        activity.runOnUiThread {
            activity.evaluateJsCallback("onVpnStatusChanged", status.jsValue)
        }
    }

    /**
     * Sync current service state to WebView.
     */
    fun syncStatusToWebView() {
        val isRunning = V2RayServiceManager.isRunning()
        // ERROR is never produced here, so a sync replaces ERROR with the actual service state.
        val newStatus = if (isRunning) VpnStatus.CONNECTED else VpnStatus.DISCONNECTED
        // Always notify if we were in "connecting" state (transition completed)
        if (currentStatus != newStatus || currentStatus == VpnStatus.CONNECTING) {
            notifyStatusChange(newStatus)
        }
    }

    /**
     * Download subscription content from the given URL.
     */
    private fun downloadSubscription(url: String): String? {
        return try {
            val connection = java.net.URL(url).openConnection() as java.net.HttpURLConnection
            // These are separate limits for connecting and for each read, so a slow download can
            // take longer than 15 s in total.
            connection.connectTimeout = 15000
            connection.readTimeout = 15000
            connection.requestMethod = "GET"
            connection.setRequestProperty("User-Agent", "ValvotraVPN/1.0.44")

            val responseCode = connection.responseCode
            // Only 200 is accepted; any other code, including other 2xx codes, returns null.
            if (responseCode == 200) {
                // Kotlin's bufferedReader() decodes the body as UTF-8.
                connection.inputStream.bufferedReader().use { it.readText() }
            } else {
                Log.e(TAG, "Subscription download failed: HTTP $responseCode")
                null
            }
        } catch (e: Exception) {
            Log.e(TAG, "downloadSubscription failed", e)
            null
        }
    }
}
