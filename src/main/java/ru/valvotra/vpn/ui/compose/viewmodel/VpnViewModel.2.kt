package ru.valvotra.vpn.ui.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.compose.ui.graphics.ImageBitmap
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.Lazy
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Named
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import ru.valvotra.vpn.bootstrap.BootstrapCoordinator
import ru.valvotra.vpn.chat.ChatKit
import ru.valvotra.vpn.data.auth.AuthTokenManager
import ru.valvotra.vpn.data.auth.DeviceReentry
import ru.valvotra.vpn.data.model.AppInfo
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.UserProfileCache
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.data.repository.VpnState
import ru.valvotra.vpn.domain.connection.TrafficLine
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.domain.perapp.AppListLoader
import ru.valvotra.vpn.domain.perapp.PerAppApplyDebounce
import ru.valvotra.vpn.domain.perapp.PerAppDefaults
import ru.valvotra.vpn.domain.perapp.catalog.AppCatalogCache
import ru.valvotra.vpn.domain.perapp.catalog.CatalogStore
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.offline.ServerSnapshotStore
import ru.valvotra.vpn.promo.BannerConfig
import ru.valvotra.vpn.ui.compose.components.ConnectionToast
import ru.valvotra.vpn.updater.MmkvExpectedApkMetaStore
import ru.valvotra.vpn.updater.MmkvReadyUpdateStore
import ru.valvotra.vpn.updater.MmkvUpdateOfferStore
import ru.valvotra.vpn.updater.PendingInstallReducer

class VpnViewModel @Inject constructor(
    private val application: Application, // inject Application for context
    private val vpnRepository: VpnRepository,
    val apiRepository: ApiRepository,
    private val authTokenManager: AuthTokenManager,
    private val userProfileCache: UserProfileCache,
    private val bootstrapCoordinator: BootstrapCoordinator,
    @Named("bootstrap") private val bootstrapHttpClient: OkHttpClient,
    val serverSnapshotStore: ServerSnapshotStore,
    private val appCatalogCache: AppCatalogCache,
    private val appCatalogStore: CatalogStore,
    private val drEndpointResolver: DrEndpointResolver,
    @Named("download") private val downloadHttpClient: OkHttpClient,
    private val chatKit: Lazy<ChatKit>,
    private val deviceReentry: DeviceReentry,
) : ViewModel() {

    /** Reactive references into VpnRepository flows. */
    val vpnState = vpnRepository.vpnState
    val trafficStats = vpnRepository.trafficStats
    val switchingTo = vpnRepository.switchingTo
    val switching = vpnRepository.switching
    val stopping = vpnRepository.stopping
    val trafficState = vpnRepository.trafficState

    private val _trafficLine = MutableStateFlow<TrafficLine?>(null)
    val trafficLine: StateFlow<TrafficLine?> = _trafficLine.asStateFlow()
    private val _subscriptionOver = MutableStateFlow<TrafficLine?>(null)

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

    private val _perAppApps = MutableStateFlow<List<AppInfo>>(emptyList())
    val perAppApps: StateFlow<List<AppInfo>> = _perAppApps.asStateFlow()
    private val _perAppLoading = MutableStateFlow(false)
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

    private val expectedApkMeta by lazy { MmkvExpectedApkMetaStore() }
    private val readyUpdateStore by lazy { MmkvReadyUpdateStore() }
    private val updateOfferStore by lazy { MmkvUpdateOfferStore() }

    private var pendingInstallPhase: PendingInstallReducer.Phase =
        PendingInstallReducer.Phase.Idle

    private val _readyUpdateBanner = MutableStateFlow<String?>(null)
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
    private val _networkErrorTrigger = MutableStateFlow(0)
    val networkErrorTrigger: StateFlow<Int> = _networkErrorTrigger.asStateFlow()

    private val _bannerConfigs = MutableStateFlow<List<BannerConfig>>(emptyList())
    val bannerConfigs: StateFlow<List<BannerConfig>> = _bannerConfigs.asStateFlow()

    /**
     * Counter for the same reason as networkErrorTrigger.
     */
    private val _promoBannerTrigger = MutableStateFlow(0)
    val promoBannerTrigger: StateFlow<Int> = _promoBannerTrigger.asStateFlow()

    private val _importantShownThisLaunch = MutableStateFlow(false)
    val importantShownThisLaunch: StateFlow<Boolean> = _importantShownThisLaunch.asStateFlow()

    private val _appState = MutableStateFlow(AppUiState())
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
        val (vpn, traffic, _) = vpnPart.first
        // isStopping comes from the first group; stoppingPart holds the switching, dialing,
        // rotating, UI and waited-out values. The flows are split into two groups because combine
        // takes at most five typed flows.
        val isStopping = vpnPart.second
        val (sw, dial, rot) = stoppingPart.first
        val (ui, woRaw) = stoppingPart.second
        ConnectionToastEngine.derive(
            vpnState = vpn,
            trafficConnected = traffic.connected,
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
                line?.takeIf { state == VpnState.Connected }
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
            vpnRepository.startRefusals.drop(1).collect { info ->
                when (info) {
                    is StartRefusalInfo.PremiumRequired ->
                        _vpnEvent.trySend(VpnEvent.Subscription.PermissionRevoked { info.message })
                    is StartRefusalInfo.OutsideCountry ->
                        _vpnEvent.trySend(VpnEvent.Network.OutsideCountry { info.message })
                }
            }
        }

        viewModelScope.launch {
            combine(vpnState, trafficState) { state, traffic ->
                Triple(state, traffic.text, traffic.current)
            }.distinctUntilChanged().collect { (state, text, code) ->
                if (state != VpnState.Connected) _trafficLine.value = null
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
                if (state != VpnState.Connected) _subscriptionOver.value = null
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

        authenticate()
        checkForUpdate()
    }

    // Assigned after the init work above has started.
    @Volatile
    private var perAppHardCore: Set<String> = PerAppDefaults.HARD_BYPASS

    companion object
}
