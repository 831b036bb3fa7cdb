/*
 * Drives the VPN connection: it resolves a subscription body or picks one already on the phone,
 * imports it into the profile shelf, starts and stops the core through V2RayServiceManager, and
 * publishes connection, traffic and switching state as flows. Status broadcasts from the service
 * write _vpnState, and a collector hands each new state to VpnStateHandler. The switcher and the
 * traffic guard call back into the repository through Phone objects that read _vpnState, uuidInUse
 * and the server body store. A connect first runs prepareConnect or prepareVpnConfig, which import
 * a body and run afterImport, then startVpnService; afterConnected later reports the choice and
 * refreshes the per-server bodies. Routing and per-app changes reach a running core either as a
 * reestablish message or as a stop, a bounded wait and a fresh start.
 */
package ru.valvotra.vpn.data.repository

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.VpnService
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import com.tencent.mmkv.MMKV
import dagger.hilt.android.qualifiers.ApplicationContext
import java.net.URL
import java.util.UUID
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference
import javax.inject.Inject
import javax.inject.Named
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.bootstrap.BootstrapCoordinator
import ru.valvotra.vpn.bootstrap.BootstrapTuning
import ru.valvotra.vpn.bootstrap.ServerEntry
import ru.valvotra.vpn.bootstrap.ServerFailover
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.domain.connection.AutoPick
import ru.valvotra.vpn.domain.connection.AutoServer
import ru.valvotra.vpn.domain.connection.AutoSnapshot
import ru.valvotra.vpn.domain.connection.BadServers
import ru.valvotra.vpn.domain.connection.BodiesOutcome
import ru.valvotra.vpn.domain.connection.ChoiceReporter
import ru.valvotra.vpn.domain.connection.ConnectRecoveryPolicy
import ru.valvotra.vpn.domain.connection.CoreCycles
import ru.valvotra.vpn.domain.connection.CoreUps
import ru.valvotra.vpn.domain.connection.InstantConnect
import ru.valvotra.vpn.domain.connection.IpPinSubscriptionChannel
import ru.valvotra.vpn.domain.connection.LiveSubscription
import ru.valvotra.vpn.domain.connection.LocalCandidate
import ru.valvotra.vpn.domain.connection.LocalRung
import ru.valvotra.vpn.domain.connection.Prepared
import ru.valvotra.vpn.domain.connection.ProfileSwap
import ru.valvotra.vpn.domain.connection.ServerSwitcher
import ru.valvotra.vpn.domain.connection.SubBodiesSync
import ru.valvotra.vpn.domain.connection.SubSource
import ru.valvotra.vpn.domain.connection.SubscriptionCandidate
import ru.valvotra.vpn.domain.connection.SubscriptionDownload
import ru.valvotra.vpn.domain.connection.SubscriptionFallbackLadder
import ru.valvotra.vpn.domain.connection.SubscriptionRung
import ru.valvotra.vpn.domain.connection.TrafficGuard
import ru.valvotra.vpn.domain.connection.TrafficSignals
import ru.valvotra.vpn.domain.connection.TrafficState
import ru.valvotra.vpn.domain.connection.VlessLineBuilder
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.domain.perapp.ApplyKind
import ru.valvotra.vpn.domain.perapp.GateResult
import ru.valvotra.vpn.domain.perapp.PerAppApplyGate
import ru.valvotra.vpn.domain.perapp.PerAppLockSource
import ru.valvotra.vpn.domain.perapp.PerAppRoutingPolicy
import ru.valvotra.vpn.domain.perapp.RuDirectRules
import ru.valvotra.vpn.domain.perapp.SeamlessSupport
import ru.valvotra.vpn.domain.perapp.TunnelPlan
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.SettingsManager
import ru.valvotra.vpn.handler.V2RayServiceManager
import ru.valvotra.vpn.net.road.RoadGate
import ru.valvotra.vpn.net.road.ValidatedRise
import ru.valvotra.vpn.net.traffic.CoreTrafficProbe
import ru.valvotra.vpn.net.traffic.DirectInternetProbe
import ru.valvotra.vpn.offline.ServerSnapshotStore
import ru.valvotra.vpn.util.MessageUtil
import ru.valvotra.vpn.util.Utils

/**
 * One instance per dependency graph. Its init block registers broadcast receivers and a
 * default-network callback on the application context, so its state and its coroutine scope stay
 * alive for as long as that context does.
 */
@Singleton
class VpnRepository @Inject constructor(
    @ApplicationContext private val context: Context,
    private val bootstrapCoordinator: BootstrapCoordinator,
    private val subscriptionBodyCache: SubscriptionBodyCache,
    @Named("bootstrap") private val bootstrapClient: OkHttpClient,
    @Named("plain") private val plainClient: OkHttpClient,
    // Provided lazily; the client is only built on first use.
    private val mainClient: dagger.Lazy<OkHttpClient>,
    private val drEndpointResolver: DrEndpointResolver,
    private val serverBodyStore: ServerBodyStore,
    private val serverSnapshotStore: ServerSnapshotStore,
    private val userProfileCache: UserProfileCache,
) {

    companion object {
        private const val TAG = "VpnRepository"
        /**
         * Returned by activeNetwork when the connectivity lookup throws, so the guard still gets a
         * non-null network id rather than the null that means no usable network.
         */
        private const val UNKNOWN_NETWORK = "?"
        /**
         * Upper bound, 15 000 ms, that redialOn waits for coreUps to change after asking the core
         * to re-dial.
         */
        private const val CORE_UP_MS = 15_000L

        /**
         * Keys inside the MMKV instance named by MMKV_ID_DEVICE, which getDeviceId opens in
         * multi-process mode.
         */
        private const val KEY_DEVICE_ID = "DEVICE_ID"
        private const val KEY_OLD_DEVICE_ID = "OLD_DEVICE_ID"
        private const val KEY_MIGRATED = "DEVICE_ID_MIGRATED"
        private const val MMKV_ID_DEVICE = "DEVICE_INFO"
        /**
         * The one subscription id that importBody passes to ProfileSwap.import, whichever rung or
         * server the body came from.
         */
        private const val SUB_ID = "valvotra_sub_default"

        /**
         * Choice string for automatic server picking; used when no target or code is given and
         * when a subscription URL has no non-blank server parameter.
         */
        private const val AUTO = "auto"
    }

    // Writes through to the shared cache and marks the body as a legacy one.
    private val legacyCache = object : SubscriptionBodyCache by subscriptionBodyCache {
        // Every other member is delegated to subscriptionBodyCache, so reads such as get(uuid) in
        // localCandidates see the same entries; only put adds the legacy mark in serverBodyStore
        // after storing the body.
        override fun put(subUuid: String, body: String) {
            subscriptionBodyCache.put(subUuid, body)
            serverBodyStore.markLegacy(subUuid)
        }
    }

    /**
     * Orders manifest servers before they are turned into lines by synthFromNoteAtHand and
     * synthesizeSubscriptionFromManifest.
     */
    private val serverFailover = ServerFailover()

    /**
     * Built on the body store's choice cell and the wall clock. The download lambda turns a uuid
     * and choice into the resolver's subscription URL and fetches it over the current road gate;
     * the last lambda routes a (uuid, choice, live) result into onFreshChoice, which caches it and
     * tells the switcher.
     */
    private val choiceReporter = ChoiceReporter(
        serverBodyStore.choiceCell,
        serverBodyStore,
        { System.currentTimeMillis() },
        { uuid, choice ->
            downloadSubscription(drEndpointResolver.subscriptionUrl(uuid, choice).toString(), drEndpointResolver.roadGate)
        },
        { uuid, choice, live -> onFreshChoice(uuid, choice, live) },
    )

    /**
     * Starts as DISCONNECTED until syncStatus, launched from init, reads the service's running
     * flag. Afterwards it is written by the status receiver and by the connect, stop and error
     * paths below.
     */
    private val _vpnState = MutableStateFlow(VpnState.DISCONNECTED)
    val vpnState: StateFlow<VpnState> = _vpnState.asStateFlow()

    /**
     * Records the status codes 31, 41 and 32 through heard; redialOn treats any change of this
     * value as the core's answer to a re-dial.
     */
    internal val coreUps = MutableStateFlow(CoreUps())

    /** Set when the traffic guard turned the VPN off because no server reached the internet. */
    private val _deadEnd = MutableStateFlow(false)
    /**
     * Cleared again by setConnecting through deadEndOver.
     */
    val deadEnd: StateFlow<Boolean> = _deadEnd.asStateFlow()

    /**
     * Refreshed every 3 s by the polling loop, and only while the state is CONNECTED, so it keeps
     * its last value after a disconnect.
     */
    private val _trafficStats = MutableStateFlow(TrafficStats())
    val trafficStats: StateFlow<TrafficStats> = _trafficStats.asStateFlow()

    /**
     * The single polling loop; startTrafficPolling cancels the previous job before launching a new
     * one, so repeated starts do not stack loops.
     */
    private var trafficPollingJob: Job? = null

    /**
     * SupervisorJob keeps a failing launched job from cancelling its siblings; Dispatchers.IO
     * suits the blocking storage, broadcast and network calls made from these jobs.
     */
    internal val scope = CoroutineScope(
        SupervisorJob() + Dispatchers.IO,
    )

    /**
     * Shared guard of refreshAllBodies and bodiesAtOnce: whichever takes it first runs, and a
     * second caller returns at once without waiting or queueing.
     */
    private val bodiesBusy = AtomicBoolean(false)

    @Volatile
    private var uuidInUse: String? = null

    /**
     * Lazy, so mainClient.get(), and with it the main client, is only built on the first bodies
     * sync. The host predicate defers to the road gate's own host check when a gate exists, and
     * otherwise to the resolver's isRewritable.
     */
    private val bodiesSync: SubBodiesSync by lazy {
        SubBodiesSync(
            mainClient.get(),
            drEndpointResolver::apiUrl,
            { host -> drEndpointResolver.roadGate?.isOurHost(host) ?: drEndpointResolver.isRewritable(host) },
            serverBodyStore,
        )
    }

    internal val switcher: ServerSwitcher = ServerSwitcher(
        phone = object : ServerSwitcher.Phone {
            // Only CONNECTED counts as on; CONNECTING, which also marks a stop in progress, counts
            // as off.
            override fun vpnOn(): Boolean = _vpnState.value == VpnState.CONNECTED
            override fun serverOf(body: String): String? {
                val uuid = uuidInUse ?: return null
                // Reverse lookup: walks the auto order and returns the first choice whose
                // confirmed body is exactly equal to the given text; null when nothing matches.
                return autoOrder(uuid).firstOrNull { choice -> serverBodyStore.confirmed(uuid, choice) == body }
            }
            override fun bodyOf(choice: String): String? {
                val uuid = uuidInUse ?: return null
                // A concrete choice only ever yields its confirmed body, never an unconfirmed or
                // legacy one.
                if (choice != AUTO) return serverBodyStore.confirmed(uuid, choice)
                // For auto: the first local candidate that yields a non-blank body.
                return bodiesOf(choice).firstNotNullOfOrNull { it.produce()?.takeIf(String::isNotBlank) }
            }
            override fun bodiesOf(choice: String): List<LocalCandidate> {
                val uuid = uuidInUse ?: return emptyList()
                // Auto uses the same local ladder as prepareConnect with no target; a concrete
                // choice falls back to the interface's default implementation.
                return if (choice == AUTO) localCandidates(uuid, null) else super.bodiesOf(choice)
            }
            override suspend fun switchCore(body: String, choice: String): Boolean = redialOn(body, choice)
            // An empty selection is reported as null, the same as no selection.
            override fun profile(): String? = MmkvManager.getSelectServer()?.takeIf { it.isNotEmpty() }
            override fun tellServer(choice: String) {
                val uuid = uuidInUse ?: return
                // The choice is recorded synchronously before the drain is launched, so the drain
                // always finds it.
                choiceReporter.record(uuid, choice)
                scope.launch { tellLastChoice() }
            }
        },
        scope = scope,
        clock = { System.currentTimeMillis() },
        kept = serverBodyStore.switchCell,
    )

    /**
     * Persists bad marks in MmkvBadServerCell with wall-clock time; its active() set feeds
     * autoOrder and the targetBad check in prepareConnect.
     */
    private val badServers = BadServers(MmkvBadServerCell, { System.currentTimeMillis() })

    // Probes the internet directly over the active network, not through the tunnel.
    private val internetProbe = DirectInternetProbe({
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        cm.activeNetwork?.let { NetworkModule.directClient(it) }
    })

    /**
     * Wires the guard to this repository through its Phone, to a probe that reaches the resolver's
     * ping endpoint through the core's SOCKS port, and to the shared bad-server store.
     */
    internal val trafficGuard: TrafficGuard = TrafficGuard(
        object : TrafficGuard.Phone {
            override fun vpnOn(): Boolean = _vpnState.value == VpnState.CONNECTED

            // Also refreshes portalSeen as a side effect, so portal() read after network()
            // reflects the same connectivity lookup.
            override fun network(): String? = activeNetwork()

            // Returns whatever activeNetwork last computed; it is not refreshed by this call.
            override fun portal(): Boolean = portalSeen

            override suspend fun internet(): Boolean = internetProbe.answers()

            override fun generation(): Long = switcher.generation()

            override fun running(): TrafficGuard.Server? = switcher.running()

            override fun candidates(bad: Set<String>): List<TrafficGuard.Candidate> =
                switchCandidates(bad)

            // Passes code, body and expectGen unchanged to switcher.rotate and returns its
            // outcome.
            override suspend fun rotate(
                code: String,
                body: String,
                expectGen: Long,
            ): ServerSwitcher.Outcome = switcher.rotate(code, body, expectGen)

            // Returns to the server the user chose, unless it is marked bad.
            override fun home(bad: Set<String>): TrafficGuard.Candidate? {
                // Null when no return is due or the due server is in the bad set.
                val target = switcher.homeDue()?.takeIf { it !in bad } ?: return null
                // Also null when the due server has neither a confirmed body nor a buildable
                // manifest line, since switchCandidates drops such servers.
                return switchCandidates(bad).firstOrNull { it.code == target }
            }

            // Every server failed: turn the VPN off unless the system keeps it (always-on).
            override fun turnOff() {
                if (systemKeepsVpn()) {
                    Log.i(TAG, "traffic: every server failed — the system keeps the VPN (always-on), it stays on")
                    return
                }
                Log.i(TAG, "traffic: every server failed — the VPN goes off")
                // Set before stopVpn, so an observer of deadEnd learns the reason before the state
                // starts moving to disconnected.
                _deadEnd.value = true
                stopVpn()
            }

            override fun coreState(): StateFlow<CoreCycles.Core> = CoreCycles.core
        },
        CoreTrafficProbe(SettingsManager::getSocksPort, {
            drEndpointResolver.apiUrl("/api/web/ping")
        }),
        badServers,
        { System.currentTimeMillis() },
    )

    /**
     * Read-only views of the guard's and switcher's own flows; the repository keeps no copy of
     * these values.
     */
    val trafficState: StateFlow<TrafficState> = trafficGuard.state

    val switchingTo: StateFlow<String?> = switcher.waiting

    val switching: StateFlow<Boolean> = switcher.busy

    val dialing: StateFlow<String?> = switcher.dialing

    val waitedOut: StateFlow<String?> = switcher.noAnswer

    val rotatingTo: StateFlow<String?> = trafficGuard.rotatingTo

    /** Whether the screen is on, tracked through the screen on/off broadcasts. */
    internal val screenOn = MutableStateFlow(isInteractive())

    /**
     * When PowerManager cannot be asked, the screen is assumed on.
     */
    private fun isInteractive(): Boolean = try {
        (context.getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive
    } catch (_: Exception) {
        true
    }

    private val screenReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Any other action, or a null intent, leaves screenOn as it was.
            when (intent?.action) {
                Intent.ACTION_SCREEN_ON -> screenOn.value = true
                Intent.ACTION_SCREEN_OFF -> screenOn.value = false
            }
        }
    }

    /** Keeps a portal recheck from being launched while one is already pending. */
    internal val portalRecheck = AtomicBoolean(false)

    /** Whether the active network was last seen as a captive portal. */
    @Volatile
    private var portalSeen = false

    private fun watchPortal() {
        try {
            val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // One instance serves every callback of this registration, so what it keeps between
            // capability reports carries over from one report to the next.
            val validated = ValidatedRise()
            cm.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    // tryEmit never suspends inside the system callback; see _networkChanges for
                    // what happens when the buffer is full.
                    _networkChanges.tryEmit(Unit)
                    // A newly available network rechecks traffic only while connected and while
                    // the guard is CHECKING or OFFLINE; other guard states wait for their own
                    // triggers.
                    if (_vpnState.value == VpnState.CONNECTED && trafficGuard.state.value == TrafficState.CHECKING) {
                        scope.launch { trafficGuard.verify(false, false) }
                    }
                    if (_vpnState.value == VpnState.CONNECTED && trafficGuard.state.value == TrafficState.OFFLINE) {
                        scope.launch { trafficGuard.verify(false, false) }
                    }
                }

                override fun onCapabilitiesChanged(
                    network: Network,
                    caps: NetworkCapabilities,
                ) {
                    // Recheck when validation comes back while offline, or when the
                    // network stops being a captive portal while in the portal state.
                    val rose = validated.rose(caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED))
                    // Trace: the check continues when validation rose while OFFLINE, or when the
                    // guard is in PORTAL and the network no longer reports a captive portal. For
                    // example PORTAL with the captive capability gone continues, while
                    // ONLINE-style states with no rise return.
                    if (!rose || trafficGuard.state.value != TrafficState.OFFLINE) {
                        if (trafficGuard.state.value != TrafficState.PORTAL) return
                        if (caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)) return
                    }
                    // Only one recheck runs at a time; the flag is reset in finally, so a failed
                    // or cancelled verify does not block later rechecks.
                    if (!portalRecheck.compareAndSet(false, true)) return
                    scope.launch {
                        try {
                            trafficGuard.verify(false, true)
                        } finally {
                            portalRecheck.set(false)
                        }
                    }
                }
            })
        } catch (e: Exception) {
            // Without the callback the repository still works, but network changes no longer
            // trigger rechecks or networkChanges events.
            Log.w(TAG, "network callback not registered: ${e.javaClass.simpleName}")
        }
    }

    /** The tunnel plan last applied to the core. */
    @Volatile
    private var lastAppliedPlan: TunnelPlan? = null

    /**
     * The uuid falls back to the cached connection uuid, so candidates exist even before a connect
     * set uuidInUse. Reading the manifest may throw, hence runCatching, and a null manifest only
     * removes the built-line fallback. Example: order [a, b, c] where a has a confirmed body, b is
     * a buildable manifest entry and c is neither gives candidates a and b.
     */
    private fun switchCandidates(bad: Set<String>): List<TrafficGuard.Candidate> {
        val uuid = uuidInUse ?: userProfileCache.getCachedConnectionUuid() ?: return emptyList()
        val manifest = runCatching {
            bootstrapCoordinator.currentNote() ?: bootstrapCoordinator.bakedNote
        }.getOrNull()
        val order = autoOrder(uuid, bad)
        // A confirmed body first; otherwise a line built from the manifest entry.
        return order.mapNotNull { code ->
            val body = serverBodyStore.confirmed(uuid, code)
                ?: manifest?.servers?.firstOrNull { it.code == code }?.let { buildVlessLine(it, uuid) }
            body?.let { TrafficGuard.Candidate(code, it) }
        }
    }

    /**
     * A buffer of one lets tryEmit succeed while a collector is busy; further events while that
     * slot is full are dropped, and with no collector at all the event is simply lost.
     */
    private val _networkChanges = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

    val networkChanges: SharedFlow<Unit> = _networkChanges.asSharedFlow()

    /** Counts start attempts that the service refused while connecting. */
    private val _startRefusals = MutableStateFlow(0)
    val startRefusals: StateFlow<Int> = _startRefusals.asStateFlow()

    /**
     * Callers invoke this before setting ERROR, because the CONNECTING check would fail
     * afterwards.
     */
    private fun startRefused() {
        if (_vpnState.value == VpnState.CONNECTING && !switching.value && !_stopping.value) {
            _startRefusals.value = _startRefusals.value + 1
        }
    }

    /** True while a stop of the core is in progress. */
    private val _stopping = MutableStateFlow(false)
    val stopping: StateFlow<Boolean> = _stopping.asStateFlow()

    // Service status codes: 11/31 core up, 12/41 core down, 32 start failed.
    private val vpnStatusReceiver = object : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // A null intent gives a null state, which matches no branch and is ignored.
            val state = intent?.getIntExtra("key", 0)
            if (state == 11 || state == 31) {
                // While a stop is in progress, a core that comes up is stopped again and the state
                // stays CONNECTING; otherwise it is CONNECTED.
                when (ConnectRecoveryPolicy.onCoreUp(_stopping.value)) {
                    ConnectRecoveryPolicy.CoreUp.STOP_AGAIN -> {
                        _vpnState.value = VpnState.CONNECTING
                        V2RayServiceManager.stopVService(context)
                    }
                    ConnectRecoveryPolicy.CoreUp.CONNECTED -> {
                        _vpnState.value = VpnState.CONNECTED
                        // Only code 31 is recorded in coreUps; 11 changes the state without
                        // touching it.
                        if (state == 31) coreUps.update { it.heard(31) }
                    }
                }
            } else if (state == 12 || state == 41) {
                // A down report ends any stop in progress; only 41 is recorded in coreUps.
                _stopping.value = false
                _vpnState.value = VpnState.DISCONNECTED
                if (state == 41) coreUps.update { it.heard(41) }
            } else if (state == 32) {
                startRefused()
                _vpnState.value = VpnState.ERROR
                coreUps.update { it.heard(32) }
            }
        }
    }

    /**
     * The status receiver is registered synchronously first, while syncStatus runs later on the
     * scope and seeds the state from the service's running flag.
     */
    init {
        registerVpnStatusReceiver()
        scope.launch { syncStatus() }
        // Road changes are followed only when the resolver has a road gate.
        drEndpointResolver.roadGate?.roadChanges()?.let { follows ->
            scope.launch { follows.collect(RoadCollector(this@VpnRepository)) }
        }

        try {
            val filter = IntentFilter().apply {
                addAction(Intent.ACTION_SCREEN_ON)
                addAction(Intent.ACTION_SCREEN_OFF)
            }
            ContextCompat.registerReceiver(
                context,
                screenReceiver,
                filter,
                Utils.receiverFlags(),
            )
        } catch (e: Exception) {
            Log.w(TAG, "screen receiver not registered: ${e.javaClass.simpleName}")
        }

        // collectLatest cancels the handling of a state still in progress when the next state
        // arrives, and a new handler is made for each state.
        scope.launch { _vpnState.collectLatest { VpnStateHandler(this@VpnRepository).handle(it) } }

        watchPortal()

        // Every stall signal triggers a traffic check, regardless of the connection state.
        scope.launch {
            TrafficSignals.stalls.collect { trafficGuard.verify(false, false) }
        }

        scope.launch {
            trafficGuard.state.collect { Log.i(TAG, "traffic: $it") }
        }
    }

    /**
     * A failed registration is only logged; the state then moves only through syncStatus and the
     * repository's own calls.
     */
    fun registerVpnStatusReceiver() {
        try {
            val filter = IntentFilter(AppConfig.BROADCAST_ACTION_ACTIVITY)
            ContextCompat.registerReceiver(
                context,
                vpnStatusReceiver,
                filter,
                Utils.receiverFlags(),
            )
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register VPN status receiver", e)
        }
    }

    /**
     * Clearing _stopping first means a core-up reported for this connect is taken as CONNECTED
     * rather than STOP_AGAIN.
     */
    fun setConnecting() {
        _stopping.value = false
        // A new connect clears a previous dead end.
        deadEndOver()
        trafficGuard.connectedByHand()
        _vpnState.value = VpnState.CONNECTING
    }

    internal fun deadEndOver() {
        _deadEnd.value = false
    }

    fun connectAbandoned() {
        // During a stop CONNECTING marks the stop in progress, so an abandoned connect leaves that
        // state alone.
        if (_vpnState.value == VpnState.CONNECTING && !_stopping.value) {
            _vpnState.value = VpnState.DISCONNECTED
        }
    }

    /**
     * The server reports the subscription as not active: the VPN goes off,
     * unless the system keeps it (always-on or lockdown).
     */
    fun subscriptionEnded() {
        // Only a connected VPN is turned off; any other state is left untouched.
        if (_vpnState.value != VpnState.CONNECTED) return
        if (systemKeepsVpn()) {
            Log.i(TAG, "subscription: the server says not active — the system keeps the VPN (always-on), it stays on")
            return
        }
        Log.i(TAG, "subscription: the server says not active — the VPN goes off")
        stopVpn()
    }

    fun syncStatus() {
        val running = V2RayServiceManager.isRunning()
        // Binary: CONNECTING and ERROR are overwritten by CONNECTED or DISCONNECTED depending on
        // the service alone.
        _vpnState.value = if (running) VpnState.CONNECTED else VpnState.DISCONNECTED
    }

    /**
     * Resolves the subscription through the fallback ladder and imports it.
     * Automatically selects the first server if none is selected.
     * Returns true on success, false on failure.
     */
    suspend fun prepareVpnConfig(subscriptionUrl: String): Boolean =
        withContext(Dispatchers.IO) {
            // When the policy says the running state makes a download needless, the method returns
            // true without touching the subscription.
            if (
                ConnectRecoveryPolicy.skipConfigDownload(
                    V2RayServiceManager.isRunning(),
                    _vpnState.value,
                )
            ) return@withContext true

            try {
                // Filled by the primary download with the source that answered.
                val source = AtomicReference(SubSource.DIRECT)
                val resolution = SubscriptionFallbackLadder.resolveAndCache(
                    subscriptionCandidates(subscriptionUrl, source),
                    { body -> importBody(body) },
                    { resolved ->
                        val bodySource =
                            if (resolved.rung == SubscriptionRung.PRIMARY) source.get() else SubSource.DIRECT
                        SubscriptionFallbackLadder.cacheFreshBody(
                            legacyCache, subscriptionUrl, resolved.body, bodySource,
                        )
                        keepServerBody(subscriptionUrl, resolved.body, bodySource)
                    },
                )
                // Every rung failed: the state becomes ERROR and the caller gets false.
                if (resolution == null) {
                    _vpnState.value = VpnState.ERROR
                    return@withContext false
                }
                Log.i(TAG, "subscription resolved via rung=${resolution.rung}")

                // Tells the switcher which choice the URL asked for, the body that was imported,
                // and whether it was synthesized from the manifest.
                switcher.started(
                    choiceOf(subscriptionUrl),
                    resolution.body,
                    resolution.rung == SubscriptionRung.SYNTH,
                )

                afterImport()
                true
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "prepareVpnConfig failed", e)
                _vpnState.value = VpnState.ERROR
                false
            }
        }

    /**
     * Runs after a body was imported: installs the default selection, applies the
     * bypass-apps seed, recalculates the per-app plan and syncs the RU-direct rules.
     */
    private fun afterImport() {
        // A default selection is installed only when none exists, using the first decoded server;
        // an empty list leaves no selection.
        if (MmkvManager.getSelectServer().isNullOrEmpty()) {
            MmkvManager.decodeServerList().firstOrNull()?.let {
                MmkvManager.setSelectServer(it)
            }
        }
        // Seeding runs before the plan is resolved, so any per-app settings the plan reads already
        // include the seed on a first import.
        seedDefaultBypassIfNeeded()
        val plan = resolveCurrentTunnelPlan()
        reconcileRuDirect(plan.stripRuDirect)
        lastAppliedPlan = plan
    }

    /**
     * Prepares a connect from bodies already on the phone. Returns true when the
     * tunnel can start (or the first run goes on), false when nothing was prepared.
     */
    suspend fun prepareConnect(uuid: String, target: String?, firstRun: suspend () -> Boolean): Boolean =
        withContext(Dispatchers.IO) {
            // Same early exit as prepareVpnConfig, checked before uuidInUse is changed.
            if (
                ConnectRecoveryPolicy.skipConfigDownload(
                    V2RayServiceManager.isRunning(),
                    _vpnState.value,
                )
            ) return@withContext true
            // Set before the local candidates are built, so the switcher callbacks already see
            // this uuid.
            uuidInUse = uuid
            val choice = target ?: AUTO
            // True only for a concrete target that is currently in the bad set; auto is never
            // flagged.
            val targetBad = target != null && target in badServers.active()
            try {
                when (val prepared = InstantConnect.prepare(
                    localCandidates(uuid, target, targetBad),
                    { body -> importBody(body) },
                    firstRun,
                )) {
                    is Prepared.Local -> {
                        afterImport()
                        // When the ladder used another server instead, the switcher is started on
                        // that code. Example: target de1 with rung INSTEAD and code nl2 gives
                        // started(nl2, body, false, nl2, de1).
                        val asked = if (prepared.rung == LocalRung.INSTEAD) prepared.code else null
                        switcher.started(
                            asked ?: choice,
                            prepared.body,
                            prepared.rung == LocalRung.SYNTH,
                            prepared.code,
                            choice,
                        )
                        // Records what the user asked for, a concrete target or auto, not the
                        // server actually used.
                        choiceReporter.record(uuid, choice)
                        Log.i(TAG, "connect from the phone: rung=${prepared.rung} server=${prepared.code ?: "-"}")
                        true
                    }
                    Prepared.Failed -> false
                    // FirstRun returns true without importing here; the firstRun function passed
                    // in already handled that start.
                    Prepared.FirstRun -> true
                }
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "prepareConnect failed", e)
                _vpnState.value = VpnState.ERROR
                false
            }
        }

    /**
     * Bodies, metadata and the synthesized fallback are passed as functions, so the ladder reads
     * only what it reaches.
     */
    private fun localCandidates(
        uuid: String,
        target: String?,
        targetBad: Boolean = false,
    ): List<LocalCandidate> {
        val order = autoOrder(uuid)
        return InstantConnect.localCandidates(
            target,
            order,
            { serverBodyStore.meta(uuid, it) },
            { serverBodyStore.get(uuid, it) },
            serverBodyStore.legacySavedAt(uuid),
            { legacyCache.get(uuid) },
            { synthFromNoteAtHand(uuid) },
            System.currentTimeMillis(),
            targetBad,
        )
    }

    /**
     * Orders the servers for auto: load table from the stored bodies snapshot,
     * else from the offline server snapshot; weights from the manifest.
     */
    private fun autoOrder(uuid: String, bad: Set<String> = badServers.active()): List<String> {
        // The body store's snapshot wins; the offline snapshot is used only when it has servers,
        // with the stored pref_server_current as its current entry.
        val table = serverBodyStore.snapshot(uuid)?.let { snapshot ->
            AutoSnapshot(
                snapshot.current,
                snapshot.servers.map { AutoServer(it.code, it.load, it.recommended) },
            )
        } ?: serverSnapshotStore.snapshot.value?.servers?.takeIf { it.isNotEmpty() }?.let { servers ->
            AutoSnapshot(
                MmkvManager.decodeSettingsString("pref_server_current"),
                servers.map { AutoServer(it.code, it.loadPercent, it.isRecommended) },
            )
        }
        val manifest = runCatching {
            bootstrapCoordinator.currentNote() ?: bootstrapCoordinator.bakedNote
        }.getOrNull()
        return AutoPick.order(
            table,
            bad,
            manifest?.servers.orEmpty().map { it.code to it.weight },
        )
    }

    /**
     * Returns the network's string id only when it has internet and is not a captive portal.
     * Example: a network reporting a captive portal sets portalSeen true and yields null. Any
     * exception yields UNKNOWN_NETWORK with portalSeen false.
     */
    private fun activeNetwork(): String? = try {
        val cm = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val active = cm.activeNetwork
        val caps = active?.let(cm::getNetworkCapabilities)
        portalSeen = caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL) == true
        // A network only counts when it has internet and is not a captive portal.
        if ((caps?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) == true)
            && !portalSeen
        ) {
            active?.toString()
        } else {
            null
        }
    } catch (_: Exception) {
        portalSeen = false
        UNKNOWN_NETWORK
    }

    /**
     * Whether the system keeps the VPN on by itself ([VpnService.isAlwaysOn] or
     * [VpnService.isLockdownEnabled]).
     */
    fun systemKeepsVpn(): Boolean {
        // isAlwaysOn and isLockdownEnabled exist on VpnService from API 29 (Q), so older systems
        // always report false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false
        val svc = V2RayServiceManager.serviceControl?.get()?.getService()
        // No service, or a service that is not a VpnService, counts as not kept.
        if (svc !is VpnService) return false
        return try {
            svc.isAlwaysOn || svc.isLockdownEnabled
        } catch (_: Exception) {
            false
        }
    }

    /** Runs a traffic check only if the switcher actually changed something. */
    private fun checkAgain(switched: Boolean) {
        // A no-op when the switcher reports nothing changed; otherwise the check runs on the scope
        // without waiting.
        if (switched) scope.launch { trafficGuard.verify(false, true) }
    }

    /** Builds a subscription body from the manifest at hand; null if no line could be built. */
    private fun synthFromNoteAtHand(uuid: String): String? = try {
        // Current manifest first, else the baked one; servers are ordered for failover,
        // unbuildable ones skipped, and the remaining lines joined with newlines. No buildable
        // line gives null.
        val note = bootstrapCoordinator.currentNote() ?: bootstrapCoordinator.bakedNote
        serverFailover.order(note?.servers.orEmpty())
            .mapNotNull { buildVlessLine(it, uuid) }
            .takeIf(List<String>::isNotEmpty)
            ?.joinToString("\n")
    } catch (e: Exception) {
        Log.w(TAG, "synth from the note at hand failed: ${e.javaClass.simpleName}")
        null
    }

    /** Imports the body into the profile shelf. True if something was imported. */
    internal fun importBody(body: String): Boolean =
        try {
            // Any exception becomes false, so callers only have to handle "nothing imported".
            ProfileSwap.import(MmkvProfileShelf, body, SUB_ID)
        } catch (e: Exception) {
            Log.w(TAG, "import failed: ${e.javaClass.simpleName}")
            false
        }

    /** Stores the body for a concrete server choice; auto bodies are not stored. */
    private fun keepServerBody(subscriptionUrl: String, body: String, source: SubSource) {
        // A URL without a subscription uuid stores nothing; auto bodies are skipped because they
        // belong to no single server.
        val uuid = SubscriptionFallbackLadder.subUuidOf(subscriptionUrl) ?: return
        val choice = choiceOf(subscriptionUrl)
        if (choice != AUTO) serverBodyStore.put(uuid, choice, body, source, false)
    }

    /** The server chosen in the subscription URL's "server" parameter, or auto. */
    private fun choiceOf(subscriptionUrl: String): String =
        subscriptionUrl.toHttpUrlOrNull()
            ?.queryParameter("server")
            ?.takeIf(String::isNotBlank)
            ?: AUTO

    suspend fun switchServer(uuid: String, code: String?): ServerSwitcher.Outcome =
        withContext(Dispatchers.IO) {
            uuidInUse = uuid
            // A null code selects auto; a recheck follows only when the outcome asks for one.
            switcher.select(code ?: AUTO).also { checkAgain(it.recheck) }
        }

    /** Imports a kept body and re-dials the core on it. */
    private suspend fun redialOn(body: String, choice: String): Boolean {
        // A body that fails to import leaves the core untouched and reports false.
        if (!importBody(body)) return false
        afterImport()
        // Taken before the re-dial is asked, so any later report counts as the core's answer.
        val previous = coreUps.value
        // The soft re-dial is used only in VPN mode with the hev tunnel; otherwise
        // restartIfRunning, which itself returns false when the core is neither running nor
        // connecting.
        val asked =
            if (SettingsManager.isVpnMode() && SettingsManager.isUsingHevTun()) {
                // Soft re-dial through the service, without restarting the tunnel.
                try {
                    MessageUtil.sendMsg2Service(context, V2RayServiceManager.MSG_REDIAL, "")
                    true
                } catch (e: kotlinx.coroutines.CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.e(TAG, "soft re-dial not sent", e)
                    false
                }
            } else {
                restartIfRunning()
            }
        // Waits for the core to report back, at most CORE_UP_MS.
        if (asked) withTimeoutOrNull(CORE_UP_MS) { coreUps.first { it != previous } }
        Log.i(TAG, "switch on a kept body: choice=$choice asked=$asked")
        return asked
    }

    fun afterConnected(uuid: String, code: String?) {
        uuidInUse = uuid
        // The three steps run in order in one coroutine: switcher bookkeeping, then the choice
        // report, then the body refresh.
        scope.launch {
            switcher.connected(code ?: AUTO)?.let { checkAgain(it.recheck) }
            tellLastChoice()
            refreshAllBodies(uuid)
        }
    }

    fun onProfileKnown(uuid: String) {
        // An existing uuid is kept; this only fills the gap before a connect, and refreshes bodies
        // only when the sync reports them stale.
        if (uuidInUse == null) uuidInUse = uuid
        scope.launch {
            if (bodiesSync.isStale(uuid)) refreshAllBodies(uuid)
        }
    }

    /** Caches a freshly downloaded body for the choice and hands it to the switcher. */
    private suspend fun onFreshChoice(uuid: String, choice: String, live: LiveSubscription) {
        // The URL is rebuilt from uuid and choice, so the cache key matches the one
        // prepareVpnConfig uses for the same server. Storing through legacyCache also marks the
        // body legacy.
        val subscriptionUrl = drEndpointResolver.subscriptionUrl(uuid, choice).toString()
        SubscriptionFallbackLadder.cacheFreshBody(legacyCache, subscriptionUrl, live.body, live.source)
        checkAgain(switcher.fresh(choice, live.body, live.source, live.served))
    }

    private suspend fun refreshAllBodies(uuid: String) {
        // Returns at once when another sync holds the flag.
        if (!bodiesBusy.compareAndSet(false, true)) return
        val outcome = try {
            bodiesSync.sync(uuid)
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any non-cancellation failure becomes Failed, and the flag is released in finally
            // before logging, so a failure never blocks later syncs.
            BodiesOutcome.Failed
        } finally {
            bodiesBusy.set(false)
        }
        Log.i(TAG, "sub-bodies: ${outcome::class.simpleName}")
        // Only an Applied outcome tells the switcher; its source is passed along.
        if (outcome is BodiesOutcome.Applied) checkAgain(switcher.bodiesCame(outcome.source))
    }

    /**
     * First run: fetches the bodies ahead and keeps them once the key is known.
     */
    fun bodiesAtOnce(key: Deferred<String?>) {
        // The flag is taken before the launch, so a refresh started meanwhile is turned away from
        // the moment of this call.
        if (!bodiesBusy.compareAndSet(false, true)) return
        scope.launch {
            try {
                // The download starts before the key is awaited, so fetching and resolving the key
                // overlap; a null at either step keeps nothing.
                val ahead = bodiesSync.fetchAhead() ?: return@launch
                val uuid = key.await() ?: return@launch
                val outcome = bodiesSync.keepAhead(uuid, ahead)
                Log.i(TAG, "sub-bodies (first run): ${outcome::class.simpleName}")
                if (outcome is BodiesOutcome.Applied) checkAgain(switcher.bodiesCame(outcome.source))
            } finally {
                bodiesBusy.set(false)
            }
        }
    }

    /** Sends the recorded server choices; failures are only logged. */
    internal suspend fun tellLastChoice() {
        try {
            // Whatever drain sends is decided by the reporter; here failures are logged and
            // swallowed, so callers continue.
            choiceReporter.drain()
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "telling the choice failed: ${e.javaClass.simpleName}")
        }
    }

    fun startVpnService() {
        _stopping.value = false
        _vpnState.value = VpnState.CONNECTING
        // When the service refuses, the refusal is counted while the state is still CONNECTING,
        // then the state becomes ERROR.
        if (!V2RayServiceManager.startVServiceFromToggle(context)) {
            startRefused()
            _vpnState.value = VpnState.ERROR
        }
    }

    fun stopVpn() {
        // The switcher forgets its state before the core stops; stopCore alone is used by
        // restarts, which must keep that state.
        switcher.forget()
        stopCore()
    }

    /** Stops the core without making the switcher forget its state. */
    private fun stopCore() {
        // _stopping true with CONNECTING is how the receiver and connectAbandoned recognise a stop
        // in progress.
        _stopping.value = true
        _vpnState.value = VpnState.CONNECTING
        V2RayServiceManager.stopVService(context)
        // Right after the stop request the policy may return a state to set at once, based on
        // whether the service still reports running.
        ConnectRecoveryPolicy.stopResyncState(V2RayServiceManager.isRunning())?.let {
            _vpnState.value = it
        }
    }

    fun reconnect(): Boolean {
        // A running service needs nothing; a missing selection cannot reconnect. Otherwise only
        // the state is set to CONNECTING, and the service is not started here.
        if (V2RayServiceManager.isRunning()) return true
        val guid = MmkvManager.getSelectServer()
        if (guid.isNullOrEmpty()) return false
        _vpnState.value = VpnState.CONNECTING
        return true
    }

    fun isVpnActive(): Boolean = V2RayServiceManager.isRunning()

    /**
     * Reapplies the routing rulesets from presets and, if the VPN is running or
     * connecting, restarts it.
     *
     * Returns true if the request went through (even if the VPN was not running).
     */
    suspend fun applyRoutingAndReconnect(context: Context, routingIndex: Int): Boolean =
        withContext(Dispatchers.IO) {
            try {
                // Read before the rulesets are reset, so a VPN that was up or starting is brought
                // back afterwards.
                val wasRunning =
                    isVpnActive() || _vpnState.value == VpnState.CONNECTING
                SettingsManager.resetRoutingRulesetsFromPresets(context, routingIndex)
                reconcileRuDirect(resolveCurrentTunnelPlan().stripRuDirect)
                if (wasRunning) {
                    stopCore()
                    // Waits up to 20 × 150 ms for the core to stop.
                    var tries = 0
                    while (isVpnActive() && tries < 20) {
                        delay(150)
                        tries++
                    }
                    startVpnService()
                }
                true
            } catch (e: kotlinx.coroutines.CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "applyRoutingAndReconnect failed", e)
                false
            }
        }

    /**
     * Restarts the core with the current tunnel plan if it is running or connecting.
     * Returns false if there was nothing to restart or the restart failed.
     */
    suspend fun restartIfRunning(): Boolean = withContext(Dispatchers.IO) {
        try {
            if (!isVpnActive() && _vpnState.value != VpnState.CONNECTING) {
                return@withContext false
            }
            // The plan is recorded as applied before the stop, so a change made during the restart
            // is seen as new by the next applySeamlessIfRunning.
            val planAtStart = resolveCurrentTunnelPlan()
            reconcileRuDirect(planAtStart.stripRuDirect)
            lastAppliedPlan = planAtStart
            stopCore()
            var tries = 0
            while (isVpnActive() && tries < 20) {
                delay(150)
                tries++
            }
            startVpnService()
            true
        } catch (e: kotlinx.coroutines.CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.e(TAG, "restartIfRunning failed", e)
            false
        }
    }

    /**
     * Applies a per-app routing change to a running VPN: seamlessly through the
     * service when supported and enabled, otherwise by restarting the core.
     * [onL2Begin]/[onL2End] wrap changes that need an Xray restart.
     *
     * Returns false when the change is deferred (VPN off or no server selected).
     */
    suspend fun applySeamlessIfRunning(
        onL2Begin: () -> Unit = {},
        onL2End: () -> Unit = {},
    ): Boolean = withContext(Dispatchers.IO) {
        // Only APPLY proceeds; DEFER and NOOP both report false, as does a missing server
        // selection.
        when (PerAppApplyGate.shouldApplyLive(_vpnState.value)) {
            GateResult.DEFER, GateResult.NOOP -> return@withContext false
            GateResult.APPLY -> Unit
        }
        if (MmkvManager.getSelectServer().isNullOrEmpty()) return@withContext false
        val plan = resolveCurrentTunnelPlan()
        val decision = PerAppRoutingPolicy.decideApply(lastAppliedPlan, plan)
        // Nothing to change: the fresh plan is recorded and the call counts as done.
        if (decision.kind == ApplyKind.NONE) {
            lastAppliedPlan = plan
            return@withContext true
        }

        // Only changes that need an Xray restart are wrapped by onL2Begin and onL2End and rewrite
        // the RU-direct rules.
        val semantic = decision.needsXrayRestart
        if (semantic) onL2Begin()
        try {
            if (semantic) {
                reconcileRuDirect(plan.stripRuDirect)
            }
            // The seamless path is on by default and needs both this setting and the gate's
            // SEAMLESS answer for the tunnel in use; otherwise the core is restarted.
            val seamlessEnabled = MmkvManager.decodeSettingsBool("pref_seamless_perapp_apply_v1", true)
            val seamlessSupported =
                PerAppApplyGate.seamlessSupport(SettingsManager.isUsingHevTun()) == SeamlessSupport.SEAMLESS
            val ok = if (seamlessEnabled && seamlessSupported) {
                sendReestablish(semantic)
            } else {
                restartIfRunning()
            }
            // The plan is recorded only on success, so a failed apply is tried again on the next
            // call.
            if (ok) lastAppliedPlan = plan
            return@withContext ok
        } finally {
            // Runs in finally, so onL2End follows onL2Begin even when the apply throws or is
            // cancelled.
            if (semantic) onL2End()
        }
    }

    /** Asks the service to re-establish the tunnel. */
    private fun sendReestablish(needsXrayRestart: Boolean): Boolean =
        try {
            // The flag travels as the message payload; a failure to send is logged and reported as
            // false.
            MessageUtil.sendMsg2Service(
                context,
                V2RayServiceManager.MSG_REESTABLISH,
                needsXrayRestart,
            )
            true
        } catch (e: Exception) {
            Log.e(TAG, "sendReestablish failed", e)
            false
        }

    /**
     * Combines the lockdown flag from settings with the installed launchable packages; the package
     * list is passed as a function, so it is built only when the source asks.
     */
    private fun resolveCurrentTunnelPlan(): TunnelPlan =
        PerAppLockSource.currentPlan(
            context,
            PerAppLockSource.lockdownFromSettings(context),
            { installedLaunchablePackages() },
        ).plan

    /**
     * Seeds the per-app bypass defaults once, before the first connect: outside
     * the global routing mode, per-app proxy and bypass-apps are turned on.
     */
    private fun seedDefaultBypassIfNeeded() {
        try {
            // Once pref_per_app_seeded is set, nothing here runs again.
            if (MmkvManager.decodeSettingsBool("pref_per_app_seeded")) return
            // An unset routing mode counts as white_russia, and any mode other than global turns
            // on per-app proxy and bypass-apps.
            val routing = MmkvManager.decodeSettingsString("pref_routing_mode")
                ?: "white_russia"
            val isWhiteRussia = routing != "global"
            if (isWhiteRussia) {
                MmkvManager.encodeSettings("pref_per_app_proxy", true)
                MmkvManager.encodeSettings("pref_bypass_apps", true)
            }
            // Marked for every routing mode, global included, so the seed step is treated as done
            // even when it changed nothing.
            PerAppLockSource.markSeeded()
            Log.i(TAG, "per-app seeded before connect (seed v2)")
        } catch (e: Exception) {
            Log.e(TAG, "seedDefaultBypassIfNeeded failed", e)
        }
    }

    /** Packages of the installed apps that have a launcher activity. */
    private fun installedLaunchablePackages(): Set<String> =
        try {
            // Collecting into a set counts an app with several launcher activities once; any
            // failure gives an empty set.
            val main = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            context.packageManager.queryIntentActivities(main, 0)
                .mapNotNull { it.activityInfo?.packageName }
                .toSet()
        } catch (e: Exception) {
            Log.e(TAG, "installedLaunchablePackages failed", e)
            emptySet()
        }

    /** Removes ([stripRuDirect] = true) or restores the RU-direct rules in the selected custom config. */
    private fun reconcileRuDirect(stripRuDirect: Boolean) {
        if (stripRuDirect) stripRuDirectRulesFromCustomConfig()
        else restoreRuDirectRulesToCustomConfig()
    }

    fun queryTrafficStats(): TrafficStats {
        return try {
            // Uplink then downlink of the proxy outbound; any failure yields a default
            // TrafficStats.
            TrafficStats(
                V2RayServiceManager.queryStats(
                    "proxy",
                    "uplink",
                ),
                V2RayServiceManager.queryStats(
                    "proxy",
                    "downlink",
                ),
            )
        } catch (_: Exception) {
            TrafficStats()
        }
    }

    fun startTrafficPolling() {
        trafficPollingJob?.cancel()
        trafficPollingJob = scope.launch {
            // The delay runs whether or not the VPN is connected, so the loop keeps ticking until
            // the job is cancelled.
            while (isActive) {
                if (_vpnState.value == VpnState.CONNECTED) {
                    _trafficStats.value = queryTrafficStats()
                }
                delay(3000)
            }
        }
    }

    fun stopTrafficPolling() {
        trafficPollingJob?.cancel()
        trafficPollingJob = null
    }

    fun getDeviceId(): String {
        return try {
            val hardwareId = Settings.Secure.getString(
                context.contentResolver,
                Settings.Secure.ANDROID_ID,
            )
            // 9774d56d682e549c is a known ANDROID_ID shared by many devices.
            if (hardwareId.isNullOrEmpty() || hardwareId == "9774d56d682e549c") {
                // No usable hardware id: a random UUID is created once and stored, then returned
                // on every later call.
                val mmkv = MMKV.mmkvWithID(MMKV_ID_DEVICE, MMKV.MULTI_PROCESS_MODE)
                val stored = mmkv.decodeString(KEY_DEVICE_ID)
                if (stored.isNullOrEmpty()) {
                    UUID.randomUUID().toString().also {
                        mmkv.encode(KEY_DEVICE_ID, it)
                    }
                } else {
                    stored
                }
            } else {
                val mmkv = MMKV.mmkvWithID(MMKV_ID_DEVICE, MMKV.MULTI_PROCESS_MODE)
                // One-time migration: the previous stored id is kept as the old one.
                if (!mmkv.decodeBool(KEY_MIGRATED, false)) {
                    val old = mmkv.decodeString(KEY_DEVICE_ID)
                    if (!old.isNullOrEmpty() && old != hardwareId) {
                        mmkv.encode(KEY_OLD_DEVICE_ID, old)
                    }
                    mmkv.encode(KEY_DEVICE_ID, hardwareId)
                    mmkv.encode(KEY_MIGRATED, true)
                }
                hardwareId
            }
        } catch (e: Exception) {
            // On any failure a fresh random UUID is returned and not stored.
            UUID.randomUUID().toString()
        }
    }

    /**
     * Returns a fixed string; the same literal appears in the user agent of subscription
     * downloads.
     */
    fun getAppVersion(): String = "1.0.57"

    /**
     * Removes the direct rules that target RU domains or geoip:ru from the
     * routing rules of the selected raw JSON config.
     */
    private fun stripRuDirectRulesFromCustomConfig() {
        try {
            val guid = MmkvManager.getSelectServer() ?: return
            val raw = MmkvManager.decodeServerRaw(guid) ?: return
            // Only raw configs whose text starts with "{" are edited; a missing routing object or
            // rules array leaves the config as it is.
            if (!raw.trimStart().startsWith("{")) return
            val root = JSONObject(raw)
            val routing = root.optJSONObject("routing") ?: return
            val rules = routing.optJSONArray("rules") ?: return
            val kept = JSONArray()
            for (i in 0 until rules.length()) {
                // getJSONObject throws on a rule that is not an object; the catch then abandons
                // the edit, and since the write comes last the stored config is unchanged.
                val rule = rules.getJSONObject(i)
                // A rule is dropped when it goes to direct and any domain contains an RU token, or
                // its ip list holds exactly geoip:ru. Example: a direct rule with ip [geoip:ru] is
                // dropped, while the same ip list with outboundTag proxy is kept.
                val isRuDirect = rule.optString("outboundTag", "") == "direct" &&
                    ((rule.optJSONArray("domain")?.let { arr ->
                        (0 until arr.length()).any { idx ->
                            val dom = arr.getString(idx)
                            RuDirectRules.RU_DOMAIN_TOKENS.any { ru -> dom.contains(ru) }
                        }
                    } ?: false) ||
                        (rule.optJSONArray("ip")?.let { arr ->
                            (0 until arr.length()).any { idx -> arr.getString(idx) == "geoip:ru" }
                        } ?: false))
                if (!isRuDirect) kept.put(rule)
            }
            // Kept rules retain their order, and the config is written back indented by two spaces
            // even when no rule was removed.
            routing.put("rules", kept)
            root.put("routing", routing)
            MmkvManager.encodeServerRaw(guid, root.toString(2))
            Log.i(TAG, "Stripped RU direct rules for GLOBAL routing mode")
        } catch (e: Exception) {
            Log.e(TAG, "stripRuDirectRulesFromCustomConfig failed", e)
        }
    }

    /**
     * Adds the RU-direct domain and geoip rules back to the selected raw JSON
     * config, unless a domain rule with an RU token is already there.
     */
    private fun restoreRuDirectRulesToCustomConfig() {
        try {
            val guid = MmkvManager.getSelectServer() ?: return
            val raw = MmkvManager.decodeServerRaw(guid) ?: return
            if (!raw.trimStart().startsWith("{")) return
            val json = JSONObject(raw)
            val routing = json.optJSONObject("routing") ?: return
            val rules = routing.optJSONArray("rules") ?: return
            // Presence is judged by the first RU token alone, in domain lists of any rule whatever
            // its outboundTag.
            val probe = RuDirectRules.RU_DOMAIN_TOKENS.first()
            val alreadyPresent = (0 until rules.length()).any { i ->
                rules.getJSONObject(i).optJSONArray("domain")?.let { arr ->
                    (0 until arr.length()).any { d -> arr.getString(d).contains(probe) }
                } ?: false
            }
            if (alreadyPresent) {
                Log.i(TAG, "RU rules already present, skipping restore")
                return
            }

            val ruDomainRule = JSONObject().apply {
                put("type", "field")
                put(
                    "domain",
                    JSONArray().apply {
                        RuDirectRules.RU_RESTORE_DOMAINS.forEach { put(it) }
                    },
                )
                put("outboundTag", "direct")
            }
            // Both rules are appended after the existing ones, the domain rule first, then the
            // geoip:ru rule.
            rules.put(ruDomainRule)
            val ruIpRule = JSONObject().apply {
                put("type", "field")
                put("ip", JSONArray().apply { put("geoip:ru") })
                put("outboundTag", "direct")
            }
            rules.put(ruIpRule)
            routing.put("rules", rules)
            json.put("routing", routing)

            MmkvManager.encodeServerRaw(guid, json.toString(2))
            Log.i(TAG, "Restored RU direct rules for WHITE_RUSSIA routing mode")
        } catch (e: Exception) {
            Log.e(TAG, "restoreRuDirectRulesToCustomConfig failed", e)
        }
    }

    /**
     * Downloads a subscription: with the plain client when there is no road gate,
     * otherwise over the gate's roads with the main client. Null on failure.
     */
    private fun downloadSubscription(url: String, roads: RoadGate? = null): LiveSubscription? =
        try {
            // Without a road gate the plain client and the resolver's rewrite check are used; with
            // one, the main client goes over the gate's roads. Any exception gives null.
            if (roads == null) {
                SubscriptionDownload.fetch(plainClient, url, "ValvotraVPN/1.0.57", drEndpointResolver::isRewritable)
            } else {
                SubscriptionDownload.fetchOnRoads(mainClient.get(), url, "ValvotraVPN/1.0.57", roads)
            }
        } catch (e: Exception) {
            Log.e(TAG, "downloadSubscription failed", e)
            null
        }

    /** The candidate sources of the subscription, in the ladder's order. */
    private suspend fun subscriptionCandidates(
        url: String,
        fetched: AtomicReference<SubSource>,
    ): List<SubscriptionCandidate> = SubscriptionFallbackLadder.orderedCandidates(
        {
            // The primary download records which source answered, for prepareVpnConfig to store
            // with the body.
            downloadSubscription(url, drEndpointResolver.roadGate)?.also {
                fetched.set(it.source)
            }?.body
        },
        BootstrapTuning.ENABLE_MULTICHANNEL,
        { hostFailoverSubscription(url) },
        { drTierSubscription(url) },
        { SubscriptionFallbackLadder.subUuidOf(url)?.let { legacyCache.get(it) } },
        { synthesizeSubscriptionFromManifest(url) },
        drEndpointResolver.roadGate != null,
        { runCatching { bootstrapCoordinator.resolveManifest() }; Unit },
    )

    /** Downloads the same path and query from the fallback host. */
    private fun drTierSubscription(url: String): String? {
        val originalPath = runCatching {
            val originalUrl = URL(url)
            buildString {
                append(originalUrl.path)
                if (!originalUrl.query.isNullOrEmpty()) {
                    append("?")
                    append(originalUrl.query)
                }
            }
        }.getOrDefault("")
        if (originalPath.isEmpty()) return null
        val bounded = "${DrEndpointResolver.DR_ORIGIN}$originalPath"
        // No road gate is passed, so this rung always uses the plain client.
        return downloadSubscription(bounded)?.body
    }

    /** Fetches the subscription over the IP-pinned control planes; only without a road gate. */
    private suspend fun hostFailoverSubscription(url: String): String? {
        // With a road gate this rung is skipped entirely.
        if (drEndpointResolver.roadGate != null) return null
        val originalPath = runCatching {
            val originalUrl = URL(url)
            buildString {
                append(originalUrl.path)
                if (!originalUrl.query.isNullOrEmpty()) {
                    append("?")
                    append(originalUrl.query)
                }
            }
        }.getOrDefault("")
        if (originalPath.isEmpty()) return null
        // A new channel is built per call from the current control planes; the path and query
        // found above are fetched through it.
        return IpPinSubscriptionChannel(
            bootstrapClient,
            bootstrapCoordinator.currentControlPlanes(),
            "ValvotraVPN/1.0.57",
        ).fetch(originalPath)
    }

    /** Builds a subscription body from the current manifest servers, in failover order. */
    private fun synthesizeSubscriptionFromManifest(url: String): String? {
        // Needs the subscription uuid from the URL; without it, or without manifest servers, or
        // when no line can be built, the result is null.
        val uuid = SubscriptionFallbackLadder.subUuidOf(url)
            ?: return null

        val servers = bootstrapCoordinator.currentServers()
        if (servers.isEmpty()) return null

        val lines = serverFailover.order(servers)
            .mapNotNull { buildVlessLine(it, uuid) }
        if (lines.isEmpty()) return null

        Log.i(TAG, "subscription synthesized direct from ${lines.size} manifest servers (H9)")
        return lines.joinToString("\n")
    }

    private fun buildVlessLine(server: ServerEntry, uuid: String): String? {
        // Unbuildable entries are skipped quietly; only a builder exception is logged.
        if (!VlessLineBuilder.buildable(server)) return null
        return try {
            VlessLineBuilder.build(server, uuid)
        } catch (e: Exception) {
            Log.e(TAG, "buildVlessLine failed for ${server.code}", e)
            null
        }
    }
}
