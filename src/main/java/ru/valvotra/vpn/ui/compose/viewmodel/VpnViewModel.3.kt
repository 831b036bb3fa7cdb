package ru.valvotra.vpn.ui.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.AppInfo
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.TrafficStats
import ru.valvotra.vpn.data.repository.UserProfileCache
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficLine
import ru.valvotra.vpn.domain.connection.TrafficState
import ru.valvotra.vpn.domain.perapp.AppListLoader
import ru.valvotra.vpn.domain.perapp.GateResult
import ru.valvotra.vpn.domain.perapp.PerAppApplyGate
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.promo.BannerConfig
import ru.valvotra.vpn.promo.BannerParser
import ru.valvotra.vpn.ui.compose.components.ConnectionToast
import ru.valvotra.vpn.updater.ExpectedApkMetaStore
import ru.valvotra.vpn.updater.ReadyUpdateStore
import ru.valvotra.vpn.updater.UpdateOfferStore

class VpnViewModel(application: Application) : ViewModel() {

    private var bannerRefreshJob: Job? = null
    private var bypassDirty = false
    private var perAppApplyJob: Job? = null

    private val vpnRepository = VpnRepository()
    private val apiRepository = ApiRepository()
    private val userProfileCache = UserProfileCache(vpnRepository, apiRepository)

    /** The current VPN state. */
    val vpnState: StateFlow<VpnState> = vpnRepository.vpnState

    /** The traffic statistics. */
    val trafficStats: StateFlow<TrafficStats> = vpnRepository.trafficStats

    /** The name or address of the new VPN server. */
    val switchingTo: StateFlow<String> = vpnRepository.switchingTo

    /** Whether the switchover is in progress. */
    val switching: StateFlow<Boolean> = vpnRepository.switching

    /** Whether the VPN is disconnecting. */
    val stopping: StateFlow<Boolean> = vpnRepository.stopping
    val trafficState: StateFlow<TrafficState> = vpnRepository.trafficState
    val trafficLine: StateFlow<TrafficLine> = vpnRepository.trafficLine

    /** The active routing mode. */
    val routingMode: StateFlow<String> = vpnRepository.routingMode

    /** Whether the full routing mode is active. */
    val isGlobalRouting: StateFlow<Boolean> = vpnRepository.isGlobalRouting

    // Loads the installed apps for the per-app exclusion.
    private val appListLoader: AppListLoader by lazy { AppListLoader(application) }

    /** The list of apps for the per-app exclusion. */
    val perAppApps: StateFlow<List<AppInfo>> = appListLoader.apps

    /** Whether the per-app exclusion is loading the list. */
    val perAppLoading: StateFlow<Boolean> = appListLoader.loading

    // VPN events for the UI (for example, the permission request).
    sealed interface VpnEvent {
        data object RequestVpnPermission : VpnEvent
    }

    /**
     * With no buffer, emit suspends until every subscriber has taken the event, and an event sent
     * with no subscriber is lost.
     */
    private val _vpnEvent = MutableSharedFlow<VpnEvent>()
    val vpnEvent: Flow<VpnEvent> = _vpnEvent.asSharedFlow()

    // The expected APK metadata of an update.
    private val expectedApkMeta by lazy { ExpectedApkMetaStore(application) }

    private val readyUpdateStore by lazy { ReadyUpdateStore(application) }
    private val updateOfferStore by lazy { UpdateOfferStore(application) }
    // The top-of-screen banner of a prepared update.
    private val _readyUpdateBanner = MutableStateFlow<String?>(null)
    val readyUpdateBanner: StateFlow<String?> = _readyUpdateBanner

    // One-shot requests for the install permission.
    private val _installPermissionRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val installPermissionRequest: SharedFlow<Unit> = _installPermissionRequest.asSharedFlow()

    // The trigger of a network error for the screen.
    private val _networkErrorTrigger = MutableStateFlow(0)
    val networkErrorTrigger: StateFlow<Int> = _networkErrorTrigger

    // The promotional banners of the slider.
    private val _bannerConfigs = MutableStateFlow(emptyList<BannerConfig>())
    val bannerConfigs: StateFlow<List<BannerConfig>> = _bannerConfigs

    // The trigger for showing the promotional slider.
    private val _promoBannerTrigger = MutableStateFlow(0)
    val promoBannerTrigger: StateFlow<Int> = _promoBannerTrigger

    // Whether an IMPORTANT banner has been shown during this launch.
    private val _importantShownThisLaunch = MutableStateFlow(false)
    val importantShownThisLaunch: StateFlow<Boolean> = _importantShownThisLaunch
    fun markImportantShownThisLaunch() {
        _importantShownThisLaunch.value = true
    }

    // Shows the cached banners if they are at most 7 days old, otherwise none.
    private fun loadBannersFromCache() {
        val fetchedAt = MmkvManager.getBannersConfigFetchedAt()
        val json = MmkvManager.getBannersConfigJson()
        // 604_800_000 ms is 7 days; a fetchedAt of 0 means never fetched and always counts as
        // stale, so an entry fetched 8 days ago yields an empty list.
        val fresh = fetchedAt > 0L && System.currentTimeMillis() - fetchedAt <= 604_800_000L
        _bannerConfigs.value = if (fresh && json != null) BannerParser.parseBanners(json) else emptyList()
    }

    /**
     * Fetches the banners from the server unless the cached ones are younger than 6 hours.
     * Falls back to the cache when the fetch or the parsing fails.
     */
    fun refreshBannersIfStale() {
        // Only one refresh runs at a time; calls made while a fetch is in flight return at once
        // instead of queueing.
        if (bannerRefreshJob?.isActive == true) {
            return
        }
        bannerRefreshJob = viewModelScope.launch {
            val fetchedAt = MmkvManager.getBannersConfigFetchedAt()
            // 21_600_000 ms is 6 hours; the fetch is skipped only when a timestamp exists and JSON
            // is stored, so a timestamp without JSON still forces a fetch.
            if (fetchedAt > 0L && System.currentTimeMillis() - fetchedAt < 21_600_000L &&
                MmkvManager.getBannersConfigJson() != null
            ) {
                return@launch
            }
            val json = apiRepository.banners()
            if (json == null) {
                // A failed request falls back to the cache, which applies the 7-day limit and may
                // clear the slider.
                loadBannersFromCache()
                return@launch
            }
            // The raw response is only stored after the envelope parses, so a malformed reply
            // never overwrites a good cache.
            val list = BannerParser.parseEnvelope(json)
            if (list == null) {
                loadBannersFromCache()
                return@launch
            }
            // The timestamp is the time of this successful fetch, so the next 6 hours skip the
            // network.
            MmkvManager.setBannersConfig(json, System.currentTimeMillis())
            _bannerConfigs.value = list
        }
    }

    private val _appState = MutableStateFlow(AppUiState())
    val appState: StateFlow<AppUiState> = _appState

    // The connection status toast.
    val connectionToast: StateFlow<ConnectionToast.Stage?> =
        combine(vpnState, switching) { st, sw ->
            when {
                // Switching takes precedence, so a CONNECTED state during a server switch still
                // shows CONNECTING.
                sw || st == VpnState.CONNECTING -> ConnectionToast.Stage.CONNECTING
                st == VpnState.CONNECTED -> ConnectionToast.Stage.CONNECTED
                st == VpnState.ERROR -> ConnectionToast.Stage.ERROR
                else -> null
            }
        }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // The favourite server codes, persisted in MMKV.
    private val _favoriteServers = MutableStateFlow(MmkvManager.getFavoriteServerCodes())
    val favoriteServers: StateFlow<Set<String>> = _favoriteServers

    // The recently used server codes.
    private val _recentServers = MutableStateFlow(MmkvManager.getRecentServers())
    val recentServers: StateFlow<List<String>> = _recentServers

    /**
     * Property initializers run in order, so the watcher receives this view model only after the
     * state flows above are set.
     */
    private val screenWatcher = VpnViewModelScreenWatcher(this)

    /** Adds the server to the favourites or removes it from them. Blank codes are ignored. */
    fun toggleFavoriteServer(code: String) {
        if (code.isBlank()) {
            return
        }
        val current = _favoriteServers.value
        // A new set is built each time, so the flow sees a changed value, and the same set is then
        // persisted.
        val updated = if (code in current) current - code else current + code
        _favoriteServers.value = updated
        MmkvManager.setFavoriteServerCodes(updated)
    }

    // Whether the process is at least started; assumed true if the lifecycle is unavailable.
    private fun processStarted(): Boolean =
        try {
            ProcessLifecycleOwner.get().lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
        } catch (e: Exception) {
            // If the lifecycle cannot be read, the process is treated as started rather than
            // blocking the caller.
            true
        }

    // Applies the per-app settings to the running tunnel when the gate allows it.
    private fun applyPerAppSeamless() {
        // When the gate refuses, bypassDirty keeps its value so the change is still pending.
        if (PerAppApplyGate.shouldApplyLive(vpnState.value) != GateResult.APPLY) {
            return
        }
        bypassDirty = false
        // Only the latest apply runs; an earlier one still in progress is cancelled first.
        perAppApplyJob?.cancel()
        perAppApplyJob = viewModelScope.launch {
            vpnRepository.applySeamlessIfRunning(
                { _appState.update { it.copy(perAppApplying = true) } },
                { _appState.update { it.copy(perAppApplying = false) } },
            )
        }
    }

    // Unregisters the screen watcher so the process lifecycle does not keep this view model alive.
    override fun onCleared() {
        try {
            ProcessLifecycleOwner.get().lifecycle.removeObserver(screenWatcher)
        } catch (e: Exception) {
            Log.w("VpnViewModel", "the process lifecycle not unwatched: ${e.javaClass.simpleName}")
        }
        super.onCleared()
    }

    /**
     * Shows the saved profile and syncs it with the server.
     * Without a saved profile the first run is started.
     */
    fun authenticate() {
        viewModelScope.launch {
            diagLog("=== authenticate() STARTED ===")

            _appState.update { it.copy(isLoading = true) }

            // A missing cached profile means first run, and no sync is attempted.
            val cachedMe = userProfileCache.cachedMe
            if (cachedMe == null) {
                diagLog("STEP_A: no saved profile — the first run")
                startFirstRun()
                return@launch
            }
            // The saved profile is shown before any network call, so the screen has data even
            // offline.
            showSavedProfile(cachedMe)

            // A failed sync keeps the saved profile on screen.
            try {
                syncProfile()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e("VpnViewModel", "authenticate failed", e)
                offlineAfterFailure()
                Log.i("VpnViewModel", "Server unavailable. Continuing with the saved profile.")
            }

            diagLog("=== authenticate() FINISHED ===")
        }
    }

}
