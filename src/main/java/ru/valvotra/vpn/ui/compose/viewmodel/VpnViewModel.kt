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

@HiltViewModel
class VpnViewModel @Inject constructor(
    internal val application: Application,
    internal val vpnRepository: VpnRepository,
    internal val apiRepository: ApiRepository,
    private val authTokenManager: AuthTokenManager,
    private val userProfileCache: UserProfileCache,
    private val bootstrapCoordinator: BootstrapCoordinator,
    private val bootstrapHttpClient: OkHttpClient,
    internal val serverSnapshotStore: ServerSnapshotStore,
    private val appCatalogCache: AppCatalogCache,
    private val appCatalogStore: CatalogStore,
    private val drEndpointResolver: DrEndpointResolver,
    private val downloadHttpClient: OkHttpClient,
    private val chatKit: Lazy<ChatKit>,
    private val deviceReentry: DeviceReentry,
) : ViewModel() {

    interface VpnEvent {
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

    private val vpnState: StateFlow<VpnState> = vpnRepository.state
    private val trafficStats: StateFlow<TrafficStats> = vpnRepository.trafficStats
    private val switchingTo: StateFlow<String?> = vpnRepository.switchingTo

    private val switching: StateFlow<Boolean> = vpnRepository.switching

    private val stopping: StateFlow<Boolean> = vpnRepository.stopping

    private val trafficState: StateFlow<ru.valvotra.vpn.domain.connection.TrafficState> =
        vpnRepository.trafficState



    internal val _trafficLine = kotlinx.coroutines.flow.MutableStateFlow<TrafficLine>(TrafficLine.Hidden)
    private val trafficLine: StateFlow<TrafficLine> = _trafficLine

    internal val _subscriptionOver = kotlinx.coroutines.flow.MutableStateFlow<TrafficLine?>(null)
    private val meOrder: MeOrder = MeOrder()

    private val _routingMode = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)

    private val routingMode: StateFlow<String?> = _routingMode

    /**
     * The eager collector soon replaces the null start value, and a null routing mode then maps to
     * false, since only "global" gives true.
     */
    private val isGlobalRouting: StateFlow<Boolean?> = _routingMode
        .map { it == "global" }
        .stateIn(viewModelScope, SharingStarted.Eagerly, null)

    /**
     * Created on first use, so the ViewModel can be built without loading the app list.
     */
    private val appListLoader by lazy { AppListLoader(application) }

    internal val _perAppApps = kotlinx.coroutines.flow.MutableStateFlow<List<AppInfo>?>(null)

    private val perAppApps: StateFlow<List<AppInfo>?> = _perAppApps

    internal val _perAppLoading = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val perAppLoading: StateFlow<Boolean> = _perAppLoading

    /**
     * With no buffer and no replay, emit suspends until every current subscriber takes the value,
     * and a value emitted with no subscriber is lost.
     */
    private val perAppToggleFlow = MutableSharedFlow<Unit>()

    /**
     * Can be read and written from several threads without extra locking. Null keys and values are
     * not allowed.
     */
    private val iconCache: java.util.concurrent.ConcurrentHashMap<String, ImageBitmap> =
        java.util.concurrent.ConcurrentHashMap()

    /**
     * Each event reaches one collector only. Events sent while nobody collects wait in the buffer,
     * and send suspends once the buffer is full.
     */
    private val _vpnEvent = Channel<VpnEvent>(Channel.BUFFERED)
    private val vpnEvent: Flow<VpnEvent> = _vpnEvent.receiveAsFlow()

    internal val expectedApkMeta by lazy {
        DeferredMetaChecker(ApkHashVerifier(downloadHttpClient))
    }
    /**
     * Opened on first access, not at construction. Renaming the file leaves the data already saved
     * under "deferred_update" unread.
     */
    private val readyUpdateStore by lazy {
        DeferredReadyUpdateStore(application.getSharedPreferences("deferred_update", Context.MODE_PRIVATE))
    }
    /**
     * Renaming "update_offer" leaves the offers already saved there unread.
     */
    private val updateOfferStore by lazy {
        UpdateOfferStore(application.getSharedPreferences("update_offer", Context.MODE_PRIVATE))
    }

    private var pendingInstallPhase: PendingInstallReducer.Phase? = null

    private val _readyUpdateBanner = kotlinx.coroutines.flow.MutableStateFlow<String?>(null)
    private val readyUpdateBanner: StateFlow<String?> = _readyUpdateBanner

    /** One-shot signal for the UI to open the system "install unknown apps" screen. */
    private val _installPermissionRequest = kotlinx.coroutines.flow.MutableSharedFlow<Unit>(replay = 0)
    /**
     * Replay is 0, so a request emitted while the UI is not collecting is dropped, not kept for
     * later.
     */
    val installPermissionRequest: SharedFlow<Unit> = _installPermissionRequest

    /** Counter rather than a flag, so that repeated network errors each produce a new value. */
    internal val _networkErrorTrigger = kotlinx.coroutines.flow.MutableStateFlow(0)
    val networkErrorTrigger: StateFlow<Int> = _networkErrorTrigger

    private val _bannerConfigs = kotlinx.coroutines.flow.MutableStateFlow<List<BannerConfig>>(emptyList())
    val bannerConfigs: StateFlow<List<BannerConfig>> = _bannerConfigs

    internal val _promoBannerTrigger = kotlinx.coroutines.flow.MutableStateFlow(0)
    private val promoBannerTrigger: StateFlow<Int> = _promoBannerTrigger

    private val _importantShownThisLaunch = kotlinx.coroutines.flow.MutableStateFlow(false)
    private val importantShownThisLaunch: StateFlow<Boolean> = _importantShownThisLaunch

    internal val _appState = MutableStateFlow(AppUiState())
    val appState: StateFlow<AppUiState> = _appState

    private val connectionToast: StateFlow<ConnectionToast.Stage?> =
        MutableStateFlow<ConnectionToast.Stage?>(null)

    private val _favoriteServers = MutableStateFlow<Set<String>>(emptySet())
    val favoriteServers: StateFlow<Set<String>> = _favoriteServers
    private val _recentServers = MutableStateFlow<List<String>>(emptyList())
    val recentServers: StateFlow<List<String>> = _recentServers
    private val _onScreen = MutableStateFlow(false)
    private val onScreen: StateFlow<Boolean> = _onScreen

    // Tracks whether the app is in the foreground.
    private val screenWatcher = object : DefaultLifecycleObserver {
        override fun onStart(owner: LifecycleOwner) {
            _onScreen.value = true
        }

        override fun onStop(owner: LifecycleOwner) {
            _onScreen.value = false
        }
    }

    /**
     * Volatile makes a newly assigned set visible to other threads. Changes must assign a new set,
     * not modify the one already held.
     */
    @Volatile
    private var perAppHardCore: Set<String> = emptySet()

    companion object {
        // 604800000 ms is 7 days.
        private const val BANNERS_HARD_TTL_MS = 604800000L
        // 21600000 ms is 6 hours.
        private const val BANNERS_SOFT_TTL_MS = 21600000L
        // 15000 ms is 15 seconds.
        private const val SERVER_LIST_UI_WAIT_MS = 15000L
        private const val TAG = "VpnViewModel"
    }
}
