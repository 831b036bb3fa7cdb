package ru.valvotra.vpn.ui.compose.viewmodel

import android.app.Application
import android.graphics.BitmapFactory
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.valvotra.vpn.data.model.AppInfo
import ru.valvotra.vpn.domain.perapp.PerAppDefaults
import ru.valvotra.vpn.domain.perapp.PerAppLockSource
import ru.valvotra.vpn.domain.perapp.PerAppRoutingPolicy
import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogCache
import ru.valvotra.vpn.domain.perapp.catalog.CatalogSnapshot
import ru.valvotra.vpn.domain.perapp.catalog.CatalogStore
import ru.valvotra.vpn.handler.MmkvManager

class VpnViewModel : ViewModel() {

    companion object {
        private const val PREF_PER_APP_SEEDED = "pref_per_app_seeded"
    }

    private lateinit var application: Application
    private lateinit var appCatalogStore: CatalogStore
    private lateinit var appCatalogCache: AppCatalogCache
    private val _perAppApps = MutableStateFlow<List<AppInfo>>(emptyList())
    private val _perAppLoading = MutableStateFlow(false)
    private val _routingMode = MutableStateFlow<String>("global")
    // Decoded icons keyed by iconRef, so an unchanged icon is decoded only once.
    private val iconCache = ConcurrentHashMap<String, ImageBitmap>()
    // Packages whose rows are locked. Reassigned on refresh; volatile so reads
    // from other threads see the latest set.
    @Volatile private var perAppHardCore: Set<String> = emptySet()

    private var collectJob: Job? = null

    private fun lockRows(apps: List<AppInfo>): List<AppInfo> {
        // Rows in perAppHardCore are locked; their through-VPN state follows the
        // lockdown policy instead of the bypass list.
        val hardPkgs = perAppHardCore
        // Computed once per call, so every locked row in one list gets the same through-VPN value.
        val pinThroughVpn = PerAppRoutingPolicy.hardRowThroughVpn(
            PerAppLockSource.lockdownNow(application)
        )
        return apps.map { app ->
            if (app.packageName in hardPkgs) app.copy(isHardCore = true, throughVpn = pinThroughVpn) else app
        }
    }

    fun loadPerAppRules() { loadPerAppRulesCached() }

    @OptIn(kotlinx.coroutines.ExperimentalCoroutinesApi::class)
    private fun loadPerAppRulesCached() {
        // Cancel the previous loader so repeated calls never leave two collectors writing the same
        // flows.
        collectJob?.cancel()
        collectJob = viewModelScope.launch(Dispatchers.IO) {
            try {
                val installed = getAppListLoader().installedLaunchablePackages()
                seedDefaultsIfNeeded(installed)
                // This runs before any rows are built, so lockRows reads the set produced here.
                refreshHardCore()

                appCatalogCache.loadFromDiskIfNeeded()
                val cached = appCatalogCache.snapshot.value
                // A non-empty cache is shown at once without the loading state; only an empty
                // cache shows loading until the first snapshot arrives.
                if (cached.entries.isNotEmpty()) {
                    _perAppApps.value = toSortedAppInfo(cached)
                    pruneIconCache(cached)
                    _perAppLoading.value = false
                } else {
                    _perAppLoading.value = true
                }

                // Revalidation starts after the cached rows are published; any newer snapshot is
                // picked up by the collector below.
                appCatalogCache.revalidateAsync()
                // This collection runs until the job is cancelled. collectLatest drops an
                // in-progress rebuild when a newer snapshot arrives, so only the latest snapshot
                // reaches _perAppApps.
                appCatalogCache.snapshot.collectLatest { snapshot ->
                    _perAppApps.value = toSortedAppInfo(snapshot)
                    pruneIconCache(snapshot)
                    _perAppLoading.value = false
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("VpnViewModel", "loadPerAppRulesCached failed", e)
                _perAppLoading.value = false
            }
        }
    }

    private fun pruneIconCache(snapshot: CatalogSnapshot) {
        // Entries without an iconRef add no key; bitmaps whose iconRef left the catalog are
        // evicted.
        val live = snapshot.entries.mapNotNull { it.iconRef }.toHashSet()
        iconCache.keys.retainAll(live)
    }

    private fun seedDefaultsIfNeeded(installed: Set<String>) {
        // Returns early once PREF_PER_APP_SEEDED is set.
        if (MmkvManager.decodeSettingsBool(PREF_PER_APP_SEEDED)) return
        if (_routingMode.value != "global") {
            // Outside global mode, enable the per-app proxy and bypass settings;
            // the routing mode itself is left unchanged.
            MmkvManager.encodeSettings("pref_per_app_proxy", true)
            MmkvManager.encodeSettings("pref_bypass_apps", true)
        }
        PerAppLockSource.markSeeded()
    }

    private fun toSortedAppInfo(snapshot: CatalogSnapshot): List<AppInfo> {
        val bypass = currentBypassSet()
        val foreignVpnRequired = PerAppDefaults.FOREIGN_VPN_REQUIRED
        val rows = snapshot.entries.map { entry ->
            AppInfo(
                packageName = entry.pkg,
                label = entry.label,
                icon = decodeIcon(entry.iconRef),
                throughVpn = entry.pkg !in bypass,
                vpnRequired = entry.pkg in foreignVpnRequired,
            )
        }
        val decorated = lockRows(rows)
        val entries = decorated.map { app ->
            PerAppRoutingPolicy.Entry(app.packageName, app.label, app.throughVpn, app.vpnRequired)
        }
        val hardCore = perAppHardCore
        val ordered = PerAppRoutingPolicy.sortForDisplay(entries, hardCore)
        // sortForDisplay sees only Entry, so rows are looked up again by package name to keep
        // icons and lock flags.
        return ordered.map { entry -> decorated.first { it.packageName == entry.packageName } }
    }

    // Decoded + memoized icon for [iconRef]; null when absent or unreadable.
    private fun decodeIcon(iconRef: String?): ImageBitmap? {
        if (iconRef == null) return null
        iconCache[iconRef]?.let { return it }
        val bytes = runCatching { appCatalogStore.readIcon(iconRef) }.getOrNull() ?: return null
        // An unreadable icon yields null and is not cached, so it is tried again on the next
        // rebuild.
        val bitmap = runCatching { BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap() }
            .getOrNull() ?: return null
        // putIfAbsent keeps whichever bitmap another thread stored first, so every caller gets the
        // same cached instance for one iconRef.
        return iconCache.putIfAbsent(iconRef, bitmap) ?: bitmap
    }

    private fun loadPerAppRulesLegacy() {
        if (_perAppLoading.value) return
        viewModelScope.launch {
            _perAppLoading.value = true
            try {
                val installed = getAppListLoader().installedLaunchablePackages()
                seedDefaultsIfNeeded(installed)
                withContext(Dispatchers.IO) {
                    refreshHardCore()
                }
                val bypass = currentBypassSet()
                val foreignVpnRequired = PerAppDefaults.FOREIGN_VPN_REQUIRED
                val packages = getAppListLoader().loadApps(bypass, "ru.valvotra.vpn", foreignVpnRequired)
                val decorated = lockRows(packages)
                val entries = decorated.map { app ->
                    PerAppRoutingPolicy.Entry(app.packageName, app.label, app.throughVpn, app.vpnRequired)
                }
                val hardCore = perAppHardCore
                val ordered = PerAppRoutingPolicy.sortForDisplay(entries, hardCore)
                _perAppApps.value = ordered.map { entry -> decorated.first { it.packageName == entry.packageName } }
            } catch (e: Exception) {
                Log.e("VpnViewModel", "loadPerAppRules failed", e)
            } finally {
                // Loading is cleared on success, on failure and on cancellation.
                _perAppLoading.value = false
            }
        }
    }

}
