package ru.valvotra.vpn.ui.compose.viewmodel

import android.app.Application
import android.content.Context
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.Lazy
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import okhttp3.OkHttpClient
import ru.valvotra.vpn.bootstrap.BootstrapCoordinator
import ru.valvotra.vpn.chat.ChatKit
import ru.valvotra.vpn.data.auth.AuthTokenManager
import ru.valvotra.vpn.data.auth.DeviceReentry
import ru.valvotra.vpn.data.model.AppInfo
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.TrafficStats
import ru.valvotra.vpn.data.repository.UserProfileCache
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficLine
import ru.valvotra.vpn.domain.connection.TrafficState
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogCache
import ru.valvotra.vpn.domain.perapp.catalog.CatalogStore
import ru.valvotra.vpn.offline.ServerSnapshotStore
import ru.valvotra.vpn.promo.BannerConfig
import ru.valvotra.vpn.ui.compose.components.ConnectionToast
import ru.valvotra.vpn.updater.PendingInstallReducer
import android.util.Log
import androidx.lifecycle.ProcessLifecycleOwner
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Named
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.valvotra.vpn.domain.perapp.AppListLoader
import ru.valvotra.vpn.domain.perapp.PerAppApplyDebounce
import ru.valvotra.vpn.domain.perapp.PerAppDefaults
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.updater.MmkvExpectedApkMetaStore
import ru.valvotra.vpn.updater.MmkvReadyUpdateStore
import ru.valvotra.vpn.updater.MmkvUpdateOfferStore
import androidx.lifecycle.Lifecycle
import java.util.concurrent.CancellationException
import ru.valvotra.vpn.domain.perapp.GateResult
import ru.valvotra.vpn.domain.perapp.PerAppApplyGate
import ru.valvotra.vpn.promo.BannerParser
import ru.valvotra.vpn.updater.ExpectedApkMetaStore
import ru.valvotra.vpn.updater.ReadyUpdateStore
import ru.valvotra.vpn.updater.UpdateOfferStore
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import ru.valvotra.vpn.data.model.MeResponse
import ru.valvotra.vpn.domain.connection.SubscriptionCheck
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.mapLatest
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.domain.connection.FirstRun
import ru.valvotra.vpn.domain.perapp.PerAppLockSource
import ru.valvotra.vpn.domain.perapp.PerAppRoutingPolicy
import ru.valvotra.vpn.notification.NotificationScheduler
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive
import android.graphics.BitmapFactory
import androidx.compose.ui.graphics.asImageBitmap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.withContext
import ru.valvotra.vpn.domain.perapp.catalog.CatalogSnapshot
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import kotlinx.coroutines.channels.BufferOverflow
import ru.valvotra.vpn.bootstrap.BootstrapTuning
import ru.valvotra.vpn.data.model.ServerInfo
import ru.valvotra.vpn.domain.connection.NetworkPresence
import ru.valvotra.vpn.offline.LastConcreteServerPolicy
import ru.valvotra.vpn.ui.compose.components.PowerFace
import ru.valvotra.vpn.ui.compose.components.powerFaceOf
import ru.valvotra.vpn.data.model.CheckState
import ru.valvotra.vpn.data.model.DownloadState
import ru.valvotra.vpn.data.model.UpdateInfo
import ru.valvotra.vpn.updater.SignedCheck
import ru.valvotra.vpn.updater.UpdateCheckReducer
import ru.valvotra.vpn.updater.UpdateVersionGate
import android.os.Build
import kotlinx.coroutines.flow.updateAndGet
import ru.valvotra.vpn.bootstrap.BootstrapResult
import ru.valvotra.vpn.notification.UpdateReadyNotification
import ru.valvotra.vpn.updater.AppUpdater
import ru.valvotra.vpn.updater.InstallReadinessReducer
import ru.valvotra.vpn.updater.InstallStagingPaths
import ru.valvotra.vpn.updater.PreInstallVerifier
import ru.valvotra.vpn.updater.UpdateErrorMapper
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import ru.valvotra.vpn.data.model.ActivateCodeResponse
import ru.valvotra.vpn.updater.UpdateOfferReducer



/** MMKV key holding the timestamp used to throttle automatic update checks. */
internal const val KEY_LAST_UPDATE_CHECK_TS = "updater_last_check_ts"

/** Logcat tag for the update download paths. */
private const val UPD_TAG = "VpnViewModel"



/**
 * ViewModel для главного VPN-экрана.
 */
@HiltViewModel
class VpnViewModel @Inject constructor(
    internal val application: Application,
    internal val vpnRepository: VpnRepository,
    internal val apiRepository: ApiRepository,
    private val authTokenManager: AuthTokenManager,
    private val userProfileCache: UserProfileCache,
    private val bootstrapCoordinator: BootstrapCoordinator,
    @Named("bootstrap") private val bootstrapHttpClient: OkHttpClient,
    internal val serverSnapshotStore: ServerSnapshotStore,
    private val appCatalogCache: AppCatalogCache,
    private val appCatalogStore: CatalogStore,
    private val drEndpointResolver: DrEndpointResolver,
    @Named("download") private val downloadHttpClient: OkHttpClient,
    private val chatKit: Lazy<ChatKit>,
    private val deviceReentry: DeviceReentry,
) : ViewModel() {

    sealed interface VpnEvent {
        data object RequestVpnPermission : VpnEvent
    }

    private var bannerRefreshJob: Job? = null
    private var bestSignedVersionCode: Int = 0
    private var bypassDirty: Boolean = false
    private var connectJob: Job? = null
    private var firstRunJob: Job? = null
    private var offerSeedLaunched: Boolean = false
    private var perAppApplyJob: Job? = null
    private var perAppCollectJob: Job? = null
    private var readyRestoreLaunched: Boolean = false
    private var routingSwitchJob: Job? = null
    private var subscriptionCheckJob: Job? = null

    /** Reactive references into VpnRepository flows. */
    val vpnState = vpnRepository.vpnState
    val trafficStats = vpnRepository.trafficStats
    val switchingTo = vpnRepository.switchingTo
    val switching = vpnRepository.switching
    val stopping = vpnRepository.stopping
    val trafficState = vpnRepository.trafficState

    internal val _trafficLine = MutableStateFlow<TrafficLine?>(null)
    val trafficLine: StateFlow<TrafficLine?> = _trafficLine.asStateFlow()
    internal val _subscriptionOver = MutableStateFlow<TrafficLine?>(null)

    private val meOrder = MeOrder()
    private val _routingMode = MutableStateFlow(loadRoutingMode())
    val routingMode: StateFlow<String> = _routingMode.asStateFlow()
    /**
     * Eager sharing with the current mode as the initial value lets readers get the right answer
     * before the first mapped emission.
     */
    val isGlobalRouting: StateFlow<Boolean> = _routingMode.map { it == "global" }.stateIn(
        viewModelScope, SharingStarted.Eagerly,
        _routingMode.value == "global",
    )

    private val appListLoader by lazy { AppListLoader(application) }

    internal val _perAppApps = MutableStateFlow<List<AppInfo>>(emptyList())
    val perAppApps: StateFlow<List<AppInfo>> = _perAppApps.asStateFlow()
    internal val _perAppLoading = MutableStateFlow(false)
    val perAppLoading: StateFlow<Boolean> = _perAppLoading.asStateFlow()

    // Per-app toggles; debounced before the per-app routing is reapplied.
    private val perAppToggleFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 16)

    // In-memory cache of rasterized app icons, keyed by package.
    private val iconCache = ConcurrentHashMap<String, ImageBitmap>()

    /**
     * BUFFERED channel read through receiveAsFlow: each event goes to a single collector. trySend
     * drops the event when the buffer is full.
     */
    private val _vpnEvent = Channel<VpnEvent>(Channel.BUFFERED)
    val vpnEvent = _vpnEvent.receiveAsFlow()

    internal val expectedApkMeta by lazy { MmkvExpectedApkMetaStore() }
    internal val readyUpdateStore by lazy { MmkvReadyUpdateStore() }
    internal val updateOfferStore by lazy { MmkvUpdateOfferStore() }

    private var pendingInstallPhase: PendingInstallReducer.Phase =
        PendingInstallReducer.Phase.Idle

    internal val _readyUpdateBanner = MutableStateFlow<String?>(null)
    val readyUpdateBanner: StateFlow<String?> = _readyUpdateBanner.asStateFlow()

    /**
     * No replay: a request emitted while nothing collects is lost.
     */
    private val _installPermissionRequest = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val installPermissionRequest: SharedFlow<Unit> = _installPermissionRequest.asSharedFlow()

    /**
     * A counter rather than a flag, because StateFlow skips equal values and each trigger must
     * differ from the last.
     */
    internal val _networkErrorTrigger = MutableStateFlow(0)
    val networkErrorTrigger: StateFlow<Int> = _networkErrorTrigger.asStateFlow()

    private val _bannerConfigs = MutableStateFlow<List<BannerConfig>>(emptyList())
    val bannerConfigs: StateFlow<List<BannerConfig>> = _bannerConfigs.asStateFlow()

    /**
     * Counter for the same reason as networkErrorTrigger.
     */
    internal val _promoBannerTrigger = MutableStateFlow(0)
    val promoBannerTrigger: StateFlow<Int> = _promoBannerTrigger.asStateFlow()

    private val _importantShownThisLaunch = MutableStateFlow(false)
    val importantShownThisLaunch: StateFlow<Boolean> = _importantShownThisLaunch.asStateFlow()

    internal val _appState = MutableStateFlow(AppUiState())
    val appState: StateFlow<AppUiState> = _appState.asStateFlow()

    // Connection toast stage, derived from the connection flows and a slice of the UI state.
    val connectionToast: StateFlow<ConnectionToast.Stage?> = combine(
        combine(vpnState, trafficState, switching, stopping) { vpn, traffic, isSwitching, isStopping ->
            Triple(vpn, traffic, isSwitching) to isStopping
        },
        combine(
            switchingTo,
            vpnRepository.dialing,
            vpnRepository.rotatingTo,
            appState.map { state ->
                ConnectionToastEngine.UiState(
                    currentServer = state.currentServer,
                    autoSelecting = state.autoSelecting,
                )
            }.distinctUntilChanged(),
            vpnRepository.waitedOut,
        ) { sw, dial, rot, ui, woRaw ->
            Triple(sw, dial, rot) to Pair(ui, woRaw)
        },
    ) { vpnPart, stoppingPart ->
        val (vpn, traffic, isSwitching) = vpnPart.first
        // isStopping comes from the first group; stoppingPart holds the switching, dialing,
        // rotating, UI and waited-out values. The flows are split into two groups because combine
        // takes at most five typed flows.
        val isStopping = vpnPart.second
        val (sw, dial, rot) = stoppingPart.first
        val (ui, woRaw) = stoppingPart.second
        ConnectionToastEngine.derive(
            vpnState = vpn,
            traffic = traffic,
            switching = isSwitching,
            isDisconnecting = isStopping,
            switchingTo = sw,
            dialingTo = dial,
            rotatingTo = rot,
            waitedOutServers = woRaw,
            uiState = ui,
            now = 0L,
            lastConnectVia = ui.currentServer,
        )
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    // Favorites and recently used servers, seeded from MMKV.
    private val _favoriteServers = MutableStateFlow(MmkvManager.getFavoriteServerCodes())
    val favoriteServers: StateFlow<Set<String>> = _favoriteServers.asStateFlow()

    private val _recentServers = MutableStateFlow(MmkvManager.getRecentServerCodes())
    val recentServers: StateFlow<List<String>> = _recentServers.asStateFlow()

    private val _onScreen = MutableStateFlow(processStarted())
    val onScreen: StateFlow<Boolean> = _onScreen.asStateFlow()

    // Tracks whether the app process is in the foreground.
    private val screenWatcher = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) { _onScreen.value = true }
        override fun onStop(owner: LifecycleOwner) { _onScreen.value = false }
    }
    private var collectJob: Job? = null

    /**
     * Property initializers and this block run in source order, so perAppHardCore, declared below,
     * is still unassigned while this block and whatever it calls synchronously run.
     */
    init {
        seedPersistedUpdateOffer()
        loadBannersFromCache()
        refreshBannersIfStale()

        viewModelScope.launch {
            // Publishes the subscription line only while Connected. A null result never clears
            // _trafficLine here; clearing happens in the traffic collector below.
            combine(vpnState, _subscriptionOver) { state, line ->
                line?.takeIf { state == VpnState.CONNECTED }
            }.collect { line ->
                if (line != null) _trafficLine.value = line
            }
        }

        // The dead-end value is copied into appState as it arrives, including when it returns to
        // its cleared value.
        viewModelScope.launch {
            vpnRepository.deadEnd.collect { deadEnd ->
                _appState.update { it.copy(allServersDeadCard = deadEnd) }
            }
        }
        viewModelScope.launch {
            // drop(1) discards the first emission, so a refusal already held when collection
            // starts is not turned into an event again. Only later refusals reach the UI.
            // The repository counts the service's start failures (status 32) while connecting;
            // each one gets the same feedback as a refused start.
            vpnRepository.startRefusals.drop(1).collect { _networkErrorTrigger.value += 1 }
        }

        viewModelScope.launch {
            combine(vpnState, trafficState) { state, traffic ->
                Triple(state, traffic.name, _appState.value.currentServer)
            }.distinctUntilChanged().collect { (state, text, code) ->
                if (state != VpnState.CONNECTED) _trafficLine.value = null
                // Traffic text is applied only when it belongs to the server currently shown. The
                // rate strings are reset to empty on every such update.
                if (_appState.value.currentServer == code) {
                    _appState.update { it.copy(trafficText = text, uploadRate = "", downloadRate = "") }
                }
            }
        }

        // Dropping the subscription line on leaving Connected keeps a stale line from coming back
        // through the combine above after a reconnect.
        viewModelScope.launch {
            vpnState.collect { state ->
                if (state != VpnState.CONNECTED) _subscriptionOver.value = null
            }
        }

        // distinctUntilChanged on the settings projection ignores appState changes that leave
        // settings unchanged. Nothing runs until isInitialized is true.
        viewModelScope.launch {
            appState
                .filter { it.isInitialized }
                .map { it.toSettingsUiState() }
                .distinctUntilChanged()
                .collect {
                    refreshBannersIfStale()
                }
        }

        // Bursts of per-app toggles collapse into one seamless reapply. Toggles are buffered up to
        // 16 in perAppToggleFlow.
        PerAppApplyDebounce.debounced(perAppToggleFlow).onEach { applyPerAppSeamless() }.launchIn(viewModelScope)

        // Recent servers are reread from MMKV only when the selected server changes to a different
        // non-null code.
        viewModelScope.launch {
            appState
                .map { state -> state.currentServer }
                .filterNotNull()
                .distinctUntilChanged()
                .collect {
                    _recentServers.value = MmkvManager.getRecentServerCodes()
                }
        }

        // If registering the observer throws, onScreen keeps the value from processStarted() and
        // the foreground banner refresh below never fires again.
        try {
            ProcessLifecycleOwner.get().lifecycle.addObserver(screenWatcher)
        } catch (e: Exception) {
            Log.w("VpnViewModel", "the process lifecycle not watched: ${e.javaClass.simpleName}")
        }
        // onScreen is a StateFlow, so this also runs once right away with the current value.
        viewModelScope.launch {
            onScreen.collect { visible ->
                if (visible) refreshBannersIfStale()
            }
        }

        viewModelScope.launch { vpnState.collect(VpnStateCollector(this@VpnViewModel)) }

        authenticate()
        checkForUpdate()
    }

    // Assigned after the init work above has started.
    @Volatile
    private var perAppHardCore: Set<String> = PerAppDefaults.HARD_BYPASS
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
            val cachedMe = userProfileCache.getCachedMe()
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

    /**
     * Makes sure a token exists, loads the profile and applies it.
     * On an "unauthorized" answer the token and cache are dropped and the chat re-logs in.
     */
    private suspend fun syncProfile(): MeResponse? {
        // A stored token skips registration; if none can be obtained, the state is marked
        // unauthenticated and no profile is loaded.
        if (authTokenManager.getToken() == null) {
            val token = deviceReentry.tokenOrRegister()
            if (token == null) {
                diagLog("STEP_B: deviceAuth returned null token")
                _appState.update { it.copy(isLoading = false, isAuthenticated = false) }
                return null
            }
        }

        // Taken before the requests so that meOrder.write can later reject the result of this
        // load.
        val mine = meOrder.start()
        // meAndKey already fans /me and /connection out in parallel.
        val (me, connUuid) = meAndKey()

        // Only the "unauthorized" error triggers re-auth; any other response is applied as a live
        // profile.
        if (me.error != "unauthorized") {
            applyLiveProfile(mine, me, connUuid)
            return me
        }

        // session expired: re-login and retry
        diagLog("STEP_B: unauthorized, re-auth flow...")
        // Read before userProfileCache.clear(), which would drop the id the chat is held for.
        val keptOwner: Long? = userProfileCache.getCachedMe()?.user?.id
        val chat = chatKit.get()
        chat.holdFor(keptOwner)
        // The token is dropped before relogin, and reenter always asks deviceAuth for a new one.
        authTokenManager.clearToken()
        userProfileCache.clear()

        return chat.relogin(
            ownerBefore = keptOwner,
            ownerAfter = { it?.user?.id },
            login = { reenter() }
        )
    }

    /** Tells the chat which user owns the loaded profile. */
    private fun chatOwnerSeen(me: MeResponse) {
        // Without a user id the chat is told of no owner.
        val ownerId = me.user?.id ?: return
        viewModelScope.launch { chatKit.get().ownerNamed(ownerId) }
    }

    /**
     * Re-enter the backend with a new device token and load the profile.
     * Returns the MeResponse on success, null if auth failed.
     */
    internal suspend fun reenter(): MeResponse? {
        val token = apiRepository.deviceAuth(vpnRepository.getDeviceId()).token
        if (token == null) {
            _appState.update { it.copy(isLoading = false, isAuthenticated = false) }
            diagLog("STEP_B: re-auth failed, isLoading=false, isAuthenticated=false")
            return null
        }
        authTokenManager.saveToken(token)

        val mine = meOrder.start()
        val (me, connUuid) = meAndKey()
        applyLiveProfile(mine, me, connUuid)
        return me
    }

    // /me and /connection are fetched side by side; both finish before this returns.
    private suspend fun meAndKey(): Pair<MeResponse, String?> = coroutineScope {
        val uuidDeferred = async { connectionUuidOrSaved() }
        // no uuid in the state yet: hand the pending uuid to the repository right away
        if (_appState.value.connectionUuid == null) {
            // The deferred is handed over before it is awaited, so the repository gets the uuid as
            // soon as /connection answers, not after /me.
            vpnRepository.bodiesAtOnce(uuidDeferred)
        }
        val me = apiRepository.me()
        val uuid = uuidDeferred.await()
        me to uuid
    }

    /**
     * Connection uuid from /connection, or the cached one when the request fails.
     */
    internal suspend fun connectionUuidOrSaved(): String? = try {
        apiRepository.connection().uuid
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Log.w("VpnViewModel", "Failed to get connection uuid, falling back to cache", e)
        userProfileCache.getCachedConnectionUuid()
    }

    private fun applyLiveProfile(mine: Long, me: MeResponse, connUuid: String?) {
        // With keyAsked = true, a null connUuid also clears the uuid in app state.
        writeMe(mine, me, connUuid, keyAsked = true)
        _appState.update { it.copy(isLoading = false, isAuthenticated = true, isOffline = false) }
        diagLog("STEP_B: success, isLoading=false")
        val enabled = me.features.contains("server_selector")
        _appState.update {
            it.copy(
                serverSelectorEnabled = enabled
            )
        }
        persistSelectorFlag(enabled)
        // The flag is persisted either way; servers are loaded only when the feature is on.
        if (enabled) loadServers()
    }

    /**
     * Apply a parsed [MeResponse] to app state and user cache.
     *
     * @param connUuid the connection uuid, or null when it wasn't fetched
     * @param keyAsked whether [connUuid] replaces the uuid in app state
     */
    private fun writeMe(mine: Long, me: MeResponse, connUuid: String? = null, keyAsked: Boolean = false): Boolean {
        // A snapshot is applied only when it raises the cached subscription.
        if (me.fromSnapshot &&
            !SubscriptionCheck.snapshotRaises(userProfileCache.getCachedMe()?.subscription, me.subscription)) {
            return false
        }
        // Skip when meOrder rejects this write.
        if (!meOrder.write(mine, moves = !me.fromSnapshot)) return false

        userProfileCache.saveProfile(me, connUuid)
        chatOwnerSeen(me)

        _appState.update { state ->
            state.copy(
                user = me.user,
                subscription = me.subscription,
                connectionUuid = if (keyAsked) connUuid else state.connectionUuid,
                paymentMethod = me.paymentMethod,
                autoRenew = me.autoRenew || (me.subscription?.autoRenew == true),
                renewalPrice = me.renewalPrice ?: me.subscription?.renewalPrice,
                renewalPlan = me.renewalPlan ?: me.subscription?.renewalPlan,
                unreadSupport = me.unreadSupport
            )
        }
        scheduleSubscriptionReminders(me.subscription)
        return true
    }

    /**
     * Fallback after the profile could not be fetched: shows the server selector when the cached
     * features allow it offline, then loads the offline server list.
     */
    private suspend fun offlineAfterFailure() {
        // This can only turn the selector on; an earlier true value is kept. The offline list
        // loads either way.
        if (OfflineServerListPolicy.selectorEnabledOffline(
                userProfileCache.getCachedMe()?.features,
                persistedSelectorFlag()
            )
        ) {
            _appState.update { it.copy(serverSelectorEnabled = true) }
        }
        loadOfflineServerList()
    }

    /**
     * Shows the persisted profile at once, without waiting for the network.
     */
    private fun showSavedProfile(cachedMe: MeResponse) {
        Log.i(TAG, "Showing the saved profile at once")
        _appState.update {
            it.copy(
                isLoading = false,
                hasProfileLoaded = true,
                user = cachedMe.user,
                subscription = cachedMe.subscription,
                connectionUuid = userProfileCache.getCachedConnectionUuid(),
                paymentMethod = cachedMe.paymentMethod,
                autoRenew = cachedMe.autoRenew || (cachedMe.subscription?.autoRenew == true),
                renewalPrice = cachedMe.renewalPrice ?: cachedMe.subscription?.renewalPrice,
                renewalPlan = cachedMe.renewalPlan ?: cachedMe.subscription?.renewalPlan,
                unreadSupport = cachedMe.unreadSupport
            )
        }
        // Unlike the offline fallback, this sets the flag both ways.
        val selectorOnStart = OfflineServerListPolicy.selectorEnabledOffline(
            cachedMe.features,
            persistedSelectorFlag()
        )
        _appState.update { it.copy(serverSelectorEnabled = selectorOnStart) }
        if (selectorOnStart) loadServers()
        // Reminders are scheduled from the saved subscription as well.
        scheduleSubscriptionReminders(cachedMe.subscription)
    }

    /**
     * Runs the first-run flow once; when it ends and the FAB was tapped meanwhile, the connection
     * is toggled on.
     */
    private fun startFirstRun() {
        // A second call while the flow is running does nothing, so repeated taps never start two
        // flows.
        if (firstRunJob?.isActive == true) return
        // The busy flag is raised only for users who are not yet authenticated.
        if (!_appState.value.isAuthenticated) {
            _appState.update { it.copy(firstRun = true) }
        }
        firstRunJob = viewModelScope.launch {
            FirstRun.run({ networkPresence().mayConnect }, { firstRunPass() }, onScreen, vpnRepository.networkChanges)
            _appState.update { it.copy(firstRun = false) }
            // The tap is cleared before toggling, so it is acted on once. With no connection id by
            // then, the tap is dropped without connecting.
            if (_appState.value.firstRunTapped) {
                forgetFirstRunTap()
                _appState.value.connectionUuid?.let { toggleVpn(it) }
            }
        }
    }

    /**
     * One pass of the first-run flow: syncs the profile and tells whether the flow may finish.
     * On a failure it falls back to the offline state and returns false.
     */
    internal suspend fun firstRunPass(): Boolean {
        return try {
            val profile = syncProfile()
            when {
                // A known connection id ends the flow. With no profile, or one served from a
                // snapshot, the flow keeps going. Otherwise it ends only when SubscriptionCheck
                // gives exactly false.
                _appState.value.connectionUuid != null -> true
                profile == null || profile.fromSnapshot -> false
                else -> SubscriptionCheck.verdictOf(profile) == false
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "first run: the server not reached (${e.javaClass.simpleName})")
            offlineAfterFailure()
            false
        }
    }

    private fun rememberFirstRunTap() {
        _appState.update { it.copy(firstRunTapped = true) }
        startFirstRun()
    }

    internal fun forgetFirstRunTap() {
        _appState.update { it.copy(firstRunTapped = false) }
    }

    /**
     * Reloads the profile and the connection from the server. [onDone] gets the profile, or null
     * when loading failed or the result was not applied.
     */
    fun refreshMe(onDone: ((MeResponse?) -> Unit)? = null) {
        viewModelScope.launch {
            var result: MeResponse? = null
            val mine = meOrder.start()
            try {
                val me = apiRepository.me()
                // Falls back to the cached connection id when the connection request fails.
                val uuid = try {
                    apiRepository.connection().uuid
                } catch (e: Exception) {
                    userProfileCache.getCachedConnectionUuid()
                }
                // onDone gets the profile when writeMe applied it or when it did not come from a
                // snapshot. A snapshot that was not applied yields null.
                if (writeMe(mine, me, uuid, true) || !me.fromSnapshot) {
                    result = me
                }
            } catch (e: Exception) {
            }
            // Any failure of the profile request leaves result null, and onDone still runs.
            onDone?.invoke(result)
        }
    }

    /** Clears the unread support badge. */
    fun clearUnreadSupport() { _appState.update { it.copy(unreadSupport = 0) } }

    private fun scheduleSubscriptionReminders(subscription: SubscriptionInfo?) {
        // Reminders need an active subscription with a known expiry. Any other case cancels all
        // pending reminders.
        if (isSubscriptionEffectivelyActive(subscription) && subscription?.expiresAt != null) {
            NotificationScheduler.schedule(application, subscription.expiresAt)
        } else {
            NotificationScheduler.cancelAll(application)
        }
    }

    private fun loadRoutingMode(): String {
        return MmkvManager.decodeSettingsString("pref_routing_mode") ?: "white_russia"
    }

    /** Switch the routing mode and reconnect the already running tunnel right away. */
    fun setRoutingMode(isGlobal: Boolean) {
        val mode = if (isGlobal) "global" else "white_russia"
        // Routing index handed to the repository for the reconnect.
        val routingMode = if (isGlobal) 2 else 4
        // Returns before any write, so picking the current mode again neither persists nor
        // reconnects.
        if (_routingMode.value == mode) return
        MmkvManager.encodeSettings("pref_routing_mode", mode)
        _routingMode.value = mode
        // Per-app proxy settings follow the routing mode.
        val perApp = PerAppRoutingPolicy.globalToggle(isGlobal)
        MmkvManager.encodeSettings("pref_per_app_proxy", perApp.perAppProxyEnabled)
        MmkvManager.encodeSettings("pref_bypass_apps", perApp.bypassApps)
        // Only the latest switch reconnects. A pending reconnect from a quick earlier switch is
        // cancelled first.
        routingSwitchJob?.cancel()
        routingSwitchJob = viewModelScope.launch {
            vpnRepository.applyRoutingAndReconnect(application, routingMode)
        }
    }

    /**
     * A fresh LinkedHashSet keeps the source's iteration order and can be changed without touching
     * the source.
     */
    private fun currentBypassSet(): Set<String> = LinkedHashSet<String>(PerAppLockSource.bypassSet())

    /** Refreshes and stores the list of applications that must always go direct. */
    internal fun refreshHardCore(): Set<String>? {
        return PerAppLockSource.hardCore("ru.valvotra.vpn").also { perAppHardCore = it }
    }

    private fun lockRows(apps: List<AppInfo>): List<AppInfo> {
        // Rows in perAppHardCore are locked; their through-VPN state follows the
        // lockdown policy instead of the bypass list.
        val hardPkgs = perAppHardCore
        // Computed once per call, so every locked row in one list gets the same through-VPN value.
        val pinThroughVpn = PerAppRoutingPolicy.hardRowThroughVpn(
            PerAppLockSource.lockdownNow(application)
        )
        return apps.map { app ->
            if (app.packageName in hardPkgs) app.copy(hardLocked = true, throughVpn = pinThroughVpn) else app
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
                val installed = appListLoader.installedLaunchablePackages()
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

    internal fun pruneIconCache(snapshot: CatalogSnapshot) {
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

    internal fun toSortedAppInfo(snapshot: CatalogSnapshot): List<AppInfo> {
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
                val installed = appListLoader.installedLaunchablePackages()
                seedDefaultsIfNeeded(installed)
                withContext(Dispatchers.IO) {
                    refreshHardCore()
                }
                val bypass = currentBypassSet()
                val foreignVpnRequired = PerAppDefaults.FOREIGN_VPN_REQUIRED
                val packages = appListLoader.loadApps(bypass, "ru.valvotra.vpn", foreignVpnRequired)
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

    fun setAppRouting(packageName: String, throughVpn: Boolean) {
        // Hard-core приложения вручную не переключаются.
        if (packageName in perAppHardCore) return
        // Пересчитываем bypass-набор с учётом переключения и сохраняем его.
        val updated = PerAppRoutingPolicy.applyToggle(currentBypassSet(), packageName, throughVpn, perAppHardCore)
        // The copy into a LinkedHashSet keeps the order of the updated set when it is stored.
        MmkvManager.encodeSettings("pref_per_app_proxy_set", LinkedHashSet(updated))
        // Любое ручное переключение включает bypass-режим.
        MmkvManager.encodeSettings("pref_bypass_apps", true)
        // Вне режима global включаем per-app прокси.
        if (_routingMode.value != "global") {
            MmkvManager.encodeSettings("pref_per_app_proxy", true)
        }
        bypassDirty = true

        // The UI list is updated at once, without waiting for the apply.
        val items = _perAppApps.value.map {
            if (it.packageName == packageName) it.copy(throughVpn = throughVpn) else it
        }
        _perAppApps.value = items
        // tryEmit never suspends; with a one-slot buffer that drops the oldest, rapid toggles
        // collapse into a single pending signal.
        perAppToggleFlow.tryEmit(Unit)
    }

    /**
     * Применяет изменённые per-app настройки. Если туннель запущен,
     * репозиторий применяет их к нему; на время применения выставляется
     * флаг переподключения.
     */
    fun applyPerAppAndRestartIfRunning() {
        // The dirty flag is cleared before launching, so repeated calls with no new toggle do
        // nothing, and a toggle made during an apply marks the settings dirty again.
        if (!bypassDirty) return
        bypassDirty = false
        // Only the latest apply job may run; an earlier one still in progress is cancelled.
        perAppApplyJob?.cancel()
        perAppApplyJob = viewModelScope.launch {
            vpnRepository.applySeamlessIfRunning(
                {
                    _appState.update { it.copy(isReconnecting = true) }
                },
                {
                    _appState.update { it.copy(isReconnecting = false) }
                }
            )
        }
    }

    private fun loadServers() {
        viewModelScope.launch {
            // Пока список пуст, сразу показываем офлайн-список.
            if (BootstrapTuning.ENABLE_MULTICHANNEL && _appState.value.servers.isEmpty()) {
                publishOfflineServers()
            }

            // Ожидание живого списка серверов ограничено 15 с.
            val liveServers = startRequestBoundingOnlyTheWait(
                15000L,
                { liveServers() },
                { bootstrapCoordinator.fetchLiveServersDirect() }
            )
            val result = liveServers.await()

            if (result != null) {
                val persistedCode = LastConcreteServerPolicy.pinToPersist(
                    result.mode,
                    result.pinnedServer
                )
                // The selected code is written only when it differs from the stored one.
                if (MmkvManager.getSelectedServerCode() != persistedCode) {
                    MmkvManager.setSelectedServerCode(persistedCode)
                }
                persistServerMode(result.mode)
                MmkvManager.encodeSettings("pref_server_current", result.currentServer)
                // Only the pinned modes keep a selected code; in every other mode it is reset to
                // null.
                _appState.update {
                    it.copy(
                        servers = result.servers,
                        serverMode = result.mode,
                        serverSelectorEnabled = true,
                        serversFromOfflinePath = false,
                        selectedServerCode = when (result.mode) {
                            "pinned",
                            "admin_pinned" -> result.pinnedServer
                            else -> null
                        }
                    )
                }
            } else {
                // Таймаут (15 с) или нет ответа — показываем последний известный
                // список серверов.
                if (BootstrapTuning.ENABLE_MULTICHANNEL) {
                    publishOfflineServers()
                }
            }
        }
    }

    private fun loadServersFromManifest(): List<ServerInfo>? = try {
        // The current note is used first, and the baked note is the fallback.
        val manifest = bootstrapCoordinator.currentNote() ?: bootstrapCoordinator.bakedNote
        val entries = manifest?.servers ?: emptyList()
        // An empty manifest returns null, just as a failure does.
        if (entries.isNotEmpty()) OfflineServerListPolicy.manifestServersToUi(entries) else null
    } catch (e: Exception) {
        Log.w("VpnViewModel", "loadServersFromManifest failed", e)
        null
    }

    private suspend fun loadOfflineServerList() {
        if (!BootstrapTuning.ENABLE_MULTICHANNEL) return
        publishOfflineServers()
    }

    internal suspend fun publishOfflineServers() {
        val snapshot = serverSnapshotStore.snapshot.value
        // The snapshot list comes first, and the manifest is used only when that list is empty.
        var list = OfflineServerListPolicy.resolveOfflineServers(snapshot?.servers, null)
        if (list.isEmpty()) {
            list = loadServersFromManifest() ?: emptyList()
        }
        // When both sources are empty the state is left as it was, so an existing list stays
        // visible.
        if (list.isEmpty()) return
        val persistedMode = MmkvManager.getSelectedServerCode()
        val mode = LastConcreteServerPolicy.offlineServerMode(persistedMode, persistedServerMode())
        val code = LastConcreteServerPolicy.offlineSelectedCode(snapshot, persistedMode)
        _appState.update {
            it.copy(
                servers = list,
                serverSelectorEnabled = false,
                serversFromOfflinePath = true,
                selectedServerCode = code,
                serverMode = mode,
            )
        }
    }

    private fun persistSelectorFlag(enabled: Boolean) {
        MmkvManager.encodeSettings("pref_server_selector_enabled", enabled)
    }

    private fun persistedSelectorFlag(): Boolean {
        return MmkvManager.decodeSettingsBool("pref_server_selector_enabled", false)
    }

    private fun persistServerMode(mode: String) {
        MmkvManager.encodeSettings("pref_server_mode", mode)
    }

    private fun persistedServerMode(): String? {
        return MmkvManager.decodeSettingsString("pref_server_mode")
    }

    fun selectServer(code: String?) {
        _appState.update {
            it.copy(
                selectedServerCode = code,
                serverMode = if (code == null) "auto" else "pinned",
                isReconnecting = vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.CONNECTING
            )
        }
        MmkvManager.setSelectedServerCode(code)
        // The last concrete server is recorded only when the code is in the current list.
        code?.let { c ->
            _appState.value.servers.firstOrNull { it.code == c }?.let { info ->
                serverSnapshotStore.recordLastConcrete(LastConcreteServerPolicy.fromManualPick(info))
            }
        }

        val uuid = _appState.value.connectionUuid
        val state = vpnState.value
        // The switch needs a known connection UUID and an active tunnel.
        if (uuid != null && (state == VpnState.CONNECTED || state == VpnState.CONNECTING)) {
            viewModelScope.launch {
                try {
                    vpnRepository.switchServer(uuid, code)
                } finally {
                    _appState.update { it.copy(isReconnecting = false) }
                }
            }
            return
        }
        _appState.update { it.copy(isReconnecting = false) }
    }

    fun applyServerSelection(code: String?) {
        code?.let {
            val recent = ServerPickerLogic.pushRecent(_recentServers.value, it)
            _recentServers.value = recent
            MmkvManager.setRecentServerCodes(recent)
        }
        // The state is read before selectServer, so toggleVpn is called only when the tunnel was
        // neither connected nor connecting.
        val wasConnected = vpnState.value == VpnState.CONNECTED || vpnState.value == VpnState.CONNECTING
        selectServer(code)
        if (!wasConnected) {
            toggleVpn(_appState.value.connectionUuid)
        }
    }

    fun refreshServers() {
        if (_appState.value.isReconnecting) return
        // The offline fallback disables the selector, so after it a refresh does not reload.
        if (_appState.value.serverSelectorEnabled) {
            loadServers()
        }
    }

    private fun networkPresence(): NetworkPresence {
        val connectivityManager = application
            .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // No active network, or no capabilities for it, gives NONE.
        val network = connectivityManager.activeNetwork ?: return NetworkPresence.NONE
        val capabilities = connectivityManager.getNetworkCapabilities(network)
            ?: return NetworkPresence.NONE
        return NetworkPresence.of(
            true,
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
        )
    }

    fun stopVpn() = vpnRepository.stopVpn()

    fun connectAbandoned() {
        vpnRepository.connectAbandoned()
    }

    /** Система не дала разрешение/не поднялась — та же обратная связь, что и при отсутствии сети. */
    fun startRefused() {
        vpnRepository.connectAbandoned()
        // A counter, not a flag: StateFlow does not re-emit an equal value, so every failure must
        // change the number to be noticed.
        _networkErrorTrigger.value += 1
    }

    fun toggleVpn(subscriptionUuid: String?, byButton: Boolean = false) {
        // Cleared before the face check, so even a tap that is ignored below hides the old
        // banners.
        _subscriptionOver.value = null
        // Старая плашка гаснет с первым же касанием.
        _trafficLine.value = null
        (when (powerFaceOf(vpnState.value, vpnRepository.switching.value, vpnRepository.stopping.value, trafficState.value)) {
            PowerFace.SWITCHING,
            PowerFace.STOPPING,
            ->
                // Управление участком недоступно. Состояние изменится само.
                return
            PowerFace.CONNECTING -> {
                // The job is cancelled before stopping, so an unfinished prepareConnect cannot go
                // on to ask for permission afterwards.
                connectJob?.cancel()
                stopVpn()
                return
            }
            PowerFace.ON,
            PowerFace.OFF,
            -> Unit
        })
        connectJob =
            viewModelScope.launch {
                if (vpnState.value == VpnState.CONNECTED) {
                    stopVpn()
                    return@launch
                }
                if (subscriptionUuid == null) {
                    /*
                     * Бесплатный шлюз: запуска нет, есть только память о первом тапе.
                     */
                    if (!byButton) {
                        // A tap from elsewhere always marks the first tap. The button toggles the
                        // mark instead.
                        rememberFirstRunTap()
                    } else if (_appState.value.firstRunTapped) {
                        forgetFirstRunTap()
                    } else {
                        rememberFirstRunTap()
                    }
                    val presence = networkPresence()
                    // Второй тап на офлайне говорит о намерении.
                    if (_appState.value.firstRunTapped &&
                        (presence == NetworkPresence.CAPTIVE_PORTAL || !presence.mayConnect)
                    ) {
                        _networkErrorTrigger.value += 1
                    }
                    return@launch
                }
                // Set before the network check, so the face shows CONNECTING at once;
                // connectAbandoned below undoes it.
                vpnRepository.setConnecting()
                val presence = networkPresence()
                // A captive portal counts as no network even when mayConnect is true.
                if (presence == NetworkPresence.CAPTIVE_PORTAL || !presence.mayConnect) {
                    // Машина движения вернётся в исходное состояние без вызова `VpnService`.
                    vpnRepository.connectAbandoned()
                    _networkErrorTrigger.value += 1
                    return@launch
                }
                val serverCode = MmkvManager.getSelectedServerCode()
                val url = drEndpointResolver.subscriptionUrl(subscriptionUuid, serverCode).toString()
                val prepared = vpnRepository.prepareConnect(subscriptionUuid, serverCode) {
                    vpnRepository.prepareVpnConfig(url)
                }
                if (prepared) {
                    // Permission is asked only after a successful prepare; a refusal comes back
                    // through startRefused.
                    _vpnEvent.send(VpnEvent.RequestVpnPermission)
                } else {
                    _networkErrorTrigger.value += 1
                }
            }
    }

    internal suspend fun subscriptionByMe(): Boolean? =
        try {
            // The sequence number is taken before the request goes out, so it follows the order in
            // which requests started, not the order in which replies arrive.
            val seq = meOrder.start()
            val r = apiRepository.me()
            val verdict = SubscriptionCheck.verdictOf(r)
            when {
                verdict == null -> null

                // `/me` принят.
                writeMe(seq, r) -> verdict

                // Ответ из снимка: текущий `_appState` считать голосом сервера нельзя.
                r.fromSnapshot -> null

                // Свежий ответ не записан — вердикт по текущему состоянию.
                else -> SubscriptionCheck.verdictOf(_appState.value.subscription)
            }
        } catch (e: CancellationException) {
            // Rethrown so that cancelling the coroutine stops it, instead of being logged and
            // treated as an unreachable /me.
            throw e
        } catch (e: Exception) {
            diagLog("/me not reached: ${e.javaClass.simpleName}")
            null
        }

    /**
     * Повторный вызов во время активной сверки не запускает второй набор запросов.
     */
    internal fun checkSubscriptionInBackground() {
        if (subscriptionCheckJob?.isActive == true) return
        subscriptionCheckJob =
            viewModelScope.launch {
                SubscriptionCheck
                    .afterConnected(
                        { subscriptionByMe() },
                        { vpnRepository.subscriptionEnded() },
                        { vpnRepository.systemKeepsVpn() },
                    ).let { if (it != null) _subscriptionOver.value = it }
            }
    }

    fun getDeviceId(): String = vpnRepository.getDeviceId()

    fun getAppVersion(): String = vpnRepository.getAppVersion()

    /**
     * Check for updates. With [ru.valvotra.vpn.bootstrap.BootstrapTuning.ENABLE_MULTICHANNEL] ON the
     * offer comes from the signed manifest ([checkForUpdateFromManifest]) reconciled by
     * [UpdateCheckReducer.reconcileSigned]; with the flag OFF the legacy unsigned check through
     * [ApiRepository] is used.
     *
     * [onCompleted]: invoked when the check finishes, with true if the update server was reached
     * and false otherwise.
     */
    fun checkForUpdate(onCompleted: ((Boolean) -> Unit)? = null) {
        // Runs on viewModelScope, so the check is cancelled when the ViewModel is cleared.
        viewModelScope.launch {
            // Mark the check as running.
            _appState.update { it.copy(updateInfo = it.updateInfo.copy(checkState = CheckState.CHECKING)) }
            if (!ru.valvotra.vpn.bootstrap.BootstrapTuning.ENABLE_MULTICHANNEL) {
                // Legacy path: unsigned check through the API repository.
                try {
                    val response = apiRepository.checkUpdate()
                    // The installed versionCode 57 also appears in the signed check, the manifest
                    // gate and the signed download; all of them must stay in step.
                    val updateInfo = UpdateCheckReducer.onLegacyCheckSuccess(
                        response,
                        57, // installed versionCode
                        expectedApkMeta,
                    )
                    // Carry the downloaded flag across the refresh.
                    _appState.update { state ->
                        state.copy(
                            updateInfo = withDownloadedCarryover(updateInfo, state.updateInfo),
                        )
                    }
                    // Called after the state update, so the callback sees the new offer.
                    onCompleted?.invoke(true)
                } catch (e: CancellationException) {
                    // Honour cooperative cancellation — never convert it into a failure state.
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "Update check failed", e)
                    _appState.update {
                        it.copy(
                            updateInfo = UpdateCheckReducer.onCheckFailure(it.updateInfo, e.message),
                        )
                    }
                    onCompleted?.invoke(false)
                }
            } else {
                // Signed path: the offer is anchored on the coordinator's signed manifest.
                val signedCheck = checkForUpdateFromManifest()
                // Reconciles against the offer currently shown, read here as a snapshot before the
                // update below.
                val reconcile = UpdateCheckReducer.reconcileSigned(
                    current = _appState.value.updateInfo,
                    bestSignedVersionCode = bestSignedVersionCode,
                    signed = signedCheck,
                    installedVersionCode = 57,
                )
                // Stored before the offer is written so the next check reconciles against the best
                // signed versionCode seen so far, not the starting 0.
                bestSignedVersionCode = reconcile.bestSignedVersionCode
                _appState.update { state ->
                    state.copy(updateInfo = withDownloadedCarryover(reconcile.surfaced, state.updateInfo))
                }
                persistReconciledOffer(signedCheck, reconcile)
                // True only for SignedCheck.Reached, so a cached manifest or a failed resolve
                // reports false, which the auto-check passes to UpdateThrottle.stampFor.
                onCompleted?.invoke(signedCheck is SignedCheck.Reached)
            }
        }
    }

    /**
     * Runs [checkForUpdate] only when [ru.valvotra.vpn.updater.UpdateThrottle] reports that a check
     * is due, based on the timestamp stored under [KEY_LAST_UPDATE_CHECK_TS].
     */
    fun autoCheckForUpdateIfDue() {
        val mmkv = com.tencent.mmkv.MMKV.defaultMMKV()
        // Reads 0 when no check has ever been stored.
        val lastMs = mmkv.decodeLong(KEY_LAST_UPDATE_CHECK_TS, 0L)
        if (!ru.valvotra.vpn.updater.UpdateThrottle.isDue(lastMs, System.currentTimeMillis())) {
            Log.d(TAG, "auto update-check throttled (last check < 24h ago)")
            return
        }
        // Fire-and-forget; the marker stamps from the completion callback.
        checkForUpdate { reached ->
            mmkv.encode(
                KEY_LAST_UPDATE_CHECK_TS,
                ru.valvotra.vpn.updater.UpdateThrottle.stampFor(reached, System.currentTimeMillis()),
            )
        }
    }

    /**
     * Resolves the bootstrap manifest and maps it to a [SignedCheck]: only an Available result
     * fetched from the NETWORK yields [SignedCheck.Reached] with the manifest's app; any other
     * result, or a failure, yields [SignedCheck.Unreached].
     */
    private suspend fun checkForUpdateFromManifest(): SignedCheck = try {
        when (val result = bootstrapCoordinator.resolveManifest()) {
            is ru.valvotra.vpn.bootstrap.BootstrapResult.Available -> {
                // Only a manifest freshly fetched from the network counts as reaching the server;
                // any other source yields Unreached.
                if (result.source == ru.valvotra.vpn.bootstrap.BootstrapResult.Source.NETWORK) {
                    // The changelog is always empty here, and downloadUrl is empty when the
                    // manifest lists no APK URLs.
                    val app = result.manifest.app
                    SignedCheck.Reached(
                        UpdateInfo(
                            isAvailable = UpdateVersionGate.isUpdateAvailable(
                                app.versionCode,
                                57,
                            ),
                            version = app.versionName,
                            versionCode = app.versionCode,
                            releaseNotes = "",
                            // First APK URL of the manifest's app, or empty.
                            apkUrl = app.apkUrls.firstOrNull().orEmpty(),
                            isRequired = app.required,
                        ),
                    )
                } else {
                    // A manifest not fetched from the network does not count as reaching the server.
                    Log.w(TAG, "manifest check served ${result.source} (not a live server contact) — signed unreached")
                    SignedCheck.Unreached
                }
            }
            else -> SignedCheck.Unreached
        }
    } catch (e: CancellationException) {
        // Rethrown so cancellation is not reported as Unreached; the caller's onCompleted is then
        // never invoked and the throttle timestamp stays unchanged.
        throw e
    } catch (e: Exception) {
        Log.w(TAG, "checkForUpdateFromManifest failed", e)
        // Every non-cancellation failure becomes Unreached, so the signed branch of checkForUpdate
        // always reaches onCompleted unless the coroutine is cancelled.
        SignedCheck.Unreached
    }

    /**
     * Download update: through the signed manifest's app when the multichannel path has one,
     * otherwise through [ru.valvotra.vpn.updater.AppUpdater] on the download client.
     */
    fun downloadUpdate(apkUrl: String, version: String) {
        // Idempotency guard — ignore repeated clicks while a download is already running.
        if (_appState.value.updateInfo.downloadState == DownloadState.DOWNLOADING) {
            // Only DOWNLOADING blocks a new request; every other state starts a fresh download.
            return // already downloading; ignore the duplicate click
        }

        // Clears the ready banner from any earlier download before the new one starts.
        _readyUpdateBanner.value = null

        // Set downloading state and reset the progress.
        _appState.update {
            // Progress goes back to 0 so the UI never shows the previous run's value.
            it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.DOWNLOADING, downloadProgress = 0))
        }

        if (ru.valvotra.vpn.bootstrap.BootstrapTuning.ENABLE_MULTICHANNEL) {
            // Signed path: used only when a signed manifest has been resolved; otherwise
            // fall through to the legacy download below.
            val app = (bootstrapCoordinator.state.value
                as? ru.valvotra.vpn.bootstrap.BootstrapResult.Available)?.manifest?.app
            if (app != null) {
                // The signed path takes its URL from the manifest's app, so apkUrl is used only by
                // the legacy download.
                downloadSignedUpdate(app)
                return
            }
        }

        // Legacy path: plain download through AppUpdater on the shared download client.
        val updater = ru.valvotra.vpn.updater.AppUpdater(
            application,
            downloadHttpClient,
        )
        viewModelScope.launch {
            downloadUpdateTask(updater, apkUrl, this@VpnViewModel)
        }
    }

    /**
     * Start the SIGNED update download: runs [ru.valvotra.vpn.updater.SignedDownloadDriver] for
     * [app] with a [ru.valvotra.vpn.bootstrap.UpdateController] on the bootstrap client, writing
     * its progress into the app state.
     */
    private fun downloadSignedUpdate(app: ru.valvotra.vpn.bootstrap.AppDescriptor) {
        viewModelScope.launch {
            // A new controller is built for each signed download, on the bootstrap client.
            val updater = ru.valvotra.vpn.bootstrap.UpdateController(
                application,
                bootstrapHttpClient,
                currentRoadResolver = {
                    // No road gate means no current road.
                    drEndpointResolver.roadGate?.currentRoad()
                },
            )
            Log.d(UPD_TAG, "signed update: signer pin=${updater.installedSignerSha256()}")
            ru.valvotra.vpn.updater.SignedDownloadDriver.run(
                app = app,
                installedVersionCode = 57,
                step = updater::fetchVerifiedUpdate,
                readyUpdateStore = readyUpdateStore,
                updateOfferStore = updateOfferStore,
                applyUpdate = { transform ->
                    _appState.update { state -> state.copy(updateInfo = transform(state.updateInfo)) }
                },
            )
        }
    }

    fun installUpdate() {
        if (_appState.value.updateInfo.downloadState == DownloadState.INSTALLING) return
        // Optimistic: flip the UI to INSTALLING before the pre-install re-hash suspends, so a
        // rapid second tap returns early instead of re-entering installUpdate().
        _appState.updateAndGet { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.INSTALLING, lastError = null)) }
        viewModelScope.launch {
            // Pre-install integrity re-hash: the staged APK is checked against the fresh signed
            // sha before the installer is launched. A mismatch aborts to ERROR; without a fresh
            // signed sha the re-hash is skipped with a warning.
            val stagedApk = InstallStagingPaths.stagedApk(application.filesDir)
            val freshSha = freshSignedApkSha()
            if (freshSha == null) {
                android.util.Log.w(TAG, "installUpdate: no fresh signed sha — legacy artifact, pre-install re-hash skipped")
            } else {
                val outcome = withContext(kotlinx.coroutines.Dispatchers.IO) {
                    verifyStagedUpdate(stagedApk, freshSha)
                }
                if (outcome is PreInstallVerifier.Outcome.Mismatch) {
                    android.util.Log.e(TAG, "pre-install re-hash failed: ${outcome.why}")
                    // A staged file that fails the re-hash is removed so it can't be
                    // re-surfaced as ready later.
                    withContext(kotlinx.coroutines.Dispatchers.IO) {
                        installCleanup(stagedApk)
                    }
                    // Clear the ready banner too, so it doesn't disagree with the ERROR state.
                    _readyUpdateBanner.value = null
                    _appState.updateAndGet { state ->
                        state.copy(updateInfo = state.updateInfo.copy(
                            downloadState = DownloadState.ERROR,
                            // Reset the progress on a failed install.
                            downloadProgress = 0,
                            // Human-readable hash-mismatch reason.
                            lastError = UpdateErrorMapper.humanize("sha256 mismatch"),
                        ))
                    }
                    return@launch
                }
            }
            // Route the install launch through the pure pending-install reducer: it decides
            // whether granting unknown-sources is needed and, if so, arms resume-on-grant.
            val transition = PendingInstallReducer.onInstallRequested(canRequestPackageInstalls())
            pendingInstallPhase = transition.phase
            when (val step = transition.step) {
                is PendingInstallReducer.Step.LaunchInstall -> launchInstaller()
                is PendingInstallReducer.Step.RequestPermission -> {
                    // Permission is not yet granted: don't launch the installer. Revert the
                    // optimistic INSTALLING → DOWNLOADED and ask the UI to request the
                    // permission; the result comes back through onUnknownSourcesPermissionResult().
                    _appState.updateAndGet { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.DOWNLOADED)) }
                    _installPermissionRequest.tryEmit(Unit)
                }
                else -> Unit
            }
        }
    }

    /**
     * Called with the result of the unknown-sources permission request. On grant, re-runs
     * [installUpdate]; on denial, keeps the update downloaded and surfaces the reducer's
     * message.
     */
    fun onUnknownSourcesPermissionResult(granted: Boolean) {
        val transition = PendingInstallReducer.onPermissionResult(pendingInstallPhase, granted)
        pendingInstallPhase = transition.phase
        when (val step = transition.step) {
            is PendingInstallReducer.Step.ResumeInstall -> installUpdate()
            is PendingInstallReducer.Step.SurfaceDenied -> {
                _appState.updateAndGet {
                    it.copy(
                        updateInfo = it.updateInfo.copy(
                            downloadState = DownloadState.DOWNLOADED,
                            lastError = step.message,
                        ),
                    )
                }
            }
            else -> Unit
        }
    }

    /**
     * On app start: if an update was already downloaded and staged in a previous session,
     * re-surface it as ready — banner + notification — without re-downloading. A stale
     * staged update is dropped instead. Runs once per ViewModel.
     */
    fun restorePersistedReadyUpdate() {
        if (readyRestoreLaunched) return
        readyRestoreLaunched = true
        viewModelScope.launch {
            withContext(kotlinx.coroutines.Dispatchers.IO) { this@VpnViewModel.loadPersistedReadyState() }
            val readyVer = readyUpdateStore.readReadyVersionCode()
            if (readyVer <= 0) return@launch
            val stagedApk = InstallStagingPaths.stagedApk(application.filesDir)
            val stagedApkExists = withContext(kotlinx.coroutines.Dispatchers.IO) {
                stagedApk.exists()
            }
            val stagedSha = if (stagedApkExists) {
                withContext(Dispatchers.IO) { stagedFileSha(stagedApk) }
            } else {
                null
            }
            // The signed manifest supplies the expected sha and the update details; a failed
            // resolve leaves both unknown.
            val app = try {
                bootstrapCoordinator.resolveManifest()
                (bootstrapCoordinator.state.value as? BootstrapResult.Available)?.manifest?.app
            } catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                Log.w(TAG, "restorePersistedReadyUpdate: manifest resolve failed", e)
                null
            }
            when (InstallReadinessReducer.evaluate(
                stagedApkExists = stagedApkExists,
                readyVersionCode = readyVer,
                installedVersionCode = 57,
                stagedApkSha256 = stagedSha,
                expectedSha256 = app?.apkSha256,
            )) {
                is InstallReadinessReducer.Verdict.ReadyToInstall -> {
                    val versionName = app?.versionName ?: ""
                    _appState.updateAndGet { state ->
                        state.copy(updateInfo = state.updateInfo.copy(
                            isAvailable          = true,
                            version = versionName,
                            versionCode          = readyVer,
                            apkUrl               = app?.apkUrls?.firstOrNull() ?: state.updateInfo.apkUrl,
                            isRequired           = app?.required ?: state.updateInfo.isRequired,
                            downloadState        = DownloadState.DOWNLOADED,
                            downloadProgress = 100,
                            lastError = null,
                        ))
                    }
                    _readyUpdateBanner.value = versionName
                    // Re-show the ready notification without re-downloading.
                    UpdateReadyNotification.show(application, versionName)
                    Log.i(TAG, "staged update v$readyVer re-surfaced as ready (no re-download)")
                }
                is InstallReadinessReducer.Verdict.Stale -> {
                    // Superseded by the running build, a dangling marker, or an unhashable
                    // staged file: drop it so it doesn't linger.
                    withContext(kotlinx.coroutines.Dispatchers.IO) {
                        clearStagedReadyUpdate(stagedApk)
                    }
                    Log.i(TAG, "stale staged update v$readyVer dropped (superseded/dangling/unhashable)")
                }
                is InstallReadinessReducer.Verdict.None -> Unit
            }
        }
    }

    private fun launchInstaller() {
        val installer = AppUpdater(application)
        val launched = installer.installApk()
        if (launched) {
            // The installer was launched: the ready banner is no longer needed.
            _readyUpdateBanner.value = null
        } else {
            // Revert the optimistic INSTALLING (set in installUpdate) so the user can retry.
            _appState.updateAndGet {
                it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.DOWNLOADED))
            }
        }
    }

    /**
     * Signed SHA-256 the staged APK must hash to, or `null`.
     * Returns the sha only when the signed manifest carries a newer app version with a
     * non-blank `apkSha256`; `null` skips the pre-install re-hash.
     */
    private fun freshSignedApkSha(): String? {
        val available = bootstrapCoordinator.state.value as? BootstrapResult.Available
        val app = available?.manifest?.app ?: return null
        if (!UpdateVersionGate.isUpdateAvailable(app.versionCode, 57)) {
            return null
        }
        return app.apkSha256.takeIf { it.isNotBlank() }
    }

    private fun canRequestPackageInstalls(): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            application.packageManager.canRequestPackageInstalls()
        } else {
            true
        }

    /**
     * Если обновление того же `versionCode` уже скачано ([DownloadState.DOWNLOADED]), а
     * свежие данные всё ещё говорят «обновление доступно», состояние DOWNLOADED и 100%
     * прогресс сохраняются, а не сбрасываются.
     */
    private fun withDownloadedCarryover(fresh: UpdateInfo, prev: UpdateInfo): UpdateInfo =
        if (prev.downloadState == DownloadState.DOWNLOADED &&
            fresh.isAvailable &&
            prev.versionCode > 0 &&
            fresh.versionCode == prev.versionCode
        ) {
            fresh.copy(downloadState = DownloadState.DOWNLOADED, downloadProgress = 100)
        } else {
            fresh
        }

    // Restores a persisted update offer once; 57 is the installed version code.
    private fun seedPersistedUpdateOffer() {
        if (offerSeedLaunched) return
        offerSeedLaunched = true
        when (val decision = UpdateOfferReducer.seed(updateOfferStore.read(), 57)) {
            is UpdateOfferReducer.SeedDecision.Offer -> {
                val offer = decision.offer
                bestSignedVersionCode = offer.foundVersionCode
                _appState.update {
                    it.copy(
                        updateInfo = it.updateInfo.copy(
                            isAvailable = true,
                            version = offer.versionName,
                            versionCode = offer.foundVersionCode,
                            apkUrl = offer.apkUrl,
                            isRequired = offer.isRequired,
                        ),
                    )
                }
            }
            is UpdateOfferReducer.SeedDecision.Clear -> updateOfferStore.clear()
            is UpdateOfferReducer.SeedDecision.None -> Unit
        }
    }

    private fun persistReconciledOffer(signed: SignedCheck, result: UpdateCheckReducer.SignedReconcileResult) {
        when (val decision = UpdateOfferReducer.persist(signed, result, 57)) {
            is UpdateOfferReducer.PersistDecision.Write -> updateOfferStore.write(decision.offer)
            is UpdateOfferReducer.PersistDecision.Clear -> updateOfferStore.clear()
            is UpdateOfferReducer.PersistDecision.None -> Unit
        }
    }

    fun resetDownloadState() = _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.IDLE)) }

    fun clearUpdateAvailable() = _appState.update { it.copy(updateInfo = it.updateInfo.copy(isAvailable = false)) }

    fun checkBetaUpdate(onResult: (UpdateInfo?) -> Unit, onError: () -> Unit = {}) {
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val deviceId = getDeviceId()
                val body = apiRepository.checkBetaUpdate(deviceId)
                val text = body.use { it.string() }
                val json = Json.parseToJsonElement(text).jsonObject
                val version = json["version"]?.jsonPrimitive?.content ?: ""
                val versionCode = json["version_code"]?.jsonPrimitive?.int ?: 0
                val apkUrl = json["apk_url"]?.jsonPrimitive?.content ?: ""
                val releaseNotes = json["release_notes"]?.jsonPrimitive?.content ?: ""

                // extract apk_sha256 + apk_size; malformed values are ignored
                var sha256 = ""
                var size = 0L
                try {
                    sha256 = json["apk_sha256"]?.jsonPrimitive?.content ?: ""
                } catch (e: Exception) {
                }
                try {
                    size = json["apk_size"]?.jsonPrimitive?.long ?: 0L
                } catch (e: Exception) {
                }

                // cache the expected APK hash and size
                expectedApkMeta.writePair(sha256, size)

                if (versionCode > 57) {
                    withContext(Dispatchers.Main) {
                        onResult(
                            UpdateInfo(
                                isAvailable = true,
                                version = version,
                                releaseNotes = releaseNotes,
                                apkUrl = apkUrl,
                            ),
                        )
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onResult(null)
                    }
                }
            } catch (e: Exception) {
                Log.w("VpnViewModel", "Beta update check failed", e)
                withContext(Dispatchers.Main) { onError() }
            }
        }
    }

    fun triggerBetaCheck() {
        checkBetaUpdate(
            onResult = { info ->
                if (info != null) {
                    _appState.update {
                        it.copy(updateInfo = info)
                    }
                }
            },
            onError = { Log.w("VpnViewModel", "Beta check failed") },
        )
    }

    fun activateShareCode(code: String, onResult: (Result<ActivateCodeResponse>) -> Unit) {
        viewModelScope.launch {
            val result = activateCodeRequest(
                api = apiRepository,
                code = code,
                deviceId = { vpnRepository.getDeviceId() },
            )
            if (result.isSuccess) {
                // refresh account data after a successful activation
                refreshMe()
            }
            onResult(result)
        }
    }
    companion object {
        // 604800000 ms is 7 days.
        private const val BANNERS_HARD_TTL_MS = 604800000L
        // 21600000 ms is 6 hours.
        private const val BANNERS_SOFT_TTL_MS = 21600000L
        // 15000 ms is 15 seconds.
        private const val SERVER_LIST_UI_WAIT_MS = 15000L
        private const val TAG = "VpnViewModel"
        private const val PREF_PER_APP_SEEDED = "pref_per_app_seeded"
    }
}

/**
 * Top-level function that runs with the ViewModel as receiver so its callbacks can write the
 * internal flows.
 */
private suspend fun downloadUpdateTask(
    updater: ru.valvotra.vpn.updater.AppUpdater,
    apkUrl: String,
    viewModel: VpnViewModel,
) = with(viewModel) {
    try {
        Log.d(UPD_TAG, "Starting download task...")

        updater.startLegacyDownloadAndInstall(
            apkUrl = apkUrl,
            onProgress = { progress ->
                Log.v(UPD_TAG, "Download progress: $progress%")
                _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadProgress = progress)) }
            },
            onVerifying = {
                Log.i(UPD_TAG, "Download complete, verifying...")
                _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.VERIFYING)) }
            },
            onSuccess = { file ->
                Log.i(UPD_TAG, "Download success: ${file.absolutePath}")
                _appState.update {
                    // Progress returns to 0 and isDownloaded is set, so the offer shows as ready
                    // to install.
                    it.copy(
                        updateInfo = it.updateInfo.copy(
                            downloadState = DownloadState.AVAILABLE,
                            downloadProgress = 0,
                            isDownloaded = true, // in-session flag → show "Install"
                        ),
                    )
                }
            },
            onError = { error ->
                Log.e(UPD_TAG, "Download error: $error")
                _readyUpdateBanner.value = null
                _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.ERROR)) }
            },
        )
    } catch (e: CancellationException) {
        // Normal cooperative cancellation (e.g. ViewModel cleared) — do NOT flip the
        // state to ERROR, cancelling the shared scope is not a download failure.
        throw e
    } catch (e: Exception) {
        Log.e(UPD_TAG, "Download task exception", e)
        // Clears the banner just as onError does, so a thrown exception and a reported error leave
        // the same state.
        _readyUpdateBanner.value = null
        _appState.update { it.copy(updateInfo = it.updateInfo.copy(downloadState = DownloadState.ERROR)) }
    }
}

