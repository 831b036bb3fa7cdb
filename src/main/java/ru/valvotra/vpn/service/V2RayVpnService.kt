package ru.valvotra.vpn.service

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.ProxyInfo
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.os.StrictMode
import android.util.Log

import androidx.core.app.NotificationCompat

import java.io.IOException
import java.lang.ref.SoftReference

import ru.valvotra.vpn.AppConfig
import ru.valvotra.vpn.R
import ru.valvotra.vpn.contracts.ServiceControl
import ru.valvotra.vpn.contracts.Tun2SocksControl
import ru.valvotra.vpn.domain.connection.ConnectRecoveryPolicy
import ru.valvotra.vpn.domain.connection.DataStallGate
import ru.valvotra.vpn.domain.connection.TrafficSignals
import ru.valvotra.vpn.domain.localproxy.LocalSocksAuthSession
import ru.valvotra.vpn.domain.perapp.L1Kind
import ru.valvotra.vpn.domain.perapp.PerAppLockSource
import ru.valvotra.vpn.domain.perapp.PerAppRoutingPolicy
import ru.valvotra.vpn.handler.CoreLane
import ru.valvotra.vpn.handler.CorePorts
import ru.valvotra.vpn.handler.CoreStarts
import ru.valvotra.vpn.handler.GeoAssets
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.handler.NotificationManager
import ru.valvotra.vpn.handler.SettingsManager
import ru.valvotra.vpn.handler.V2RayServiceManager
import ru.valvotra.vpn.util.MessageUtil
import ru.valvotra.vpn.util.MyContextWrapper
import ru.valvotra.vpn.util.Utils

/**
 * VPN service that owns the tunnel descriptor (mInterface), the tun2socks instance and the stall
 * watchdog. Most work runs on CoreLane, so the three fields below are read and written there.
 */
class V2RayVpnService : VpnService(), ServiceControl {
    private var tun2SocksService: Tun2SocksControl? = null
    private var mInterface: ParcelFileDescriptor? = null
    private var isRunning = false

    // Runtime watchdog that heals a silent data-path stall (core alive, fds alive, flows frozen).
    // Gates: hev-only (it reads t2s counters), core up, setting on.
    private val stallWatchdog = DataStallWatchdog(
        looper = CoreLane.looper,
        enabled = {
            SettingsManager.isUsingHevTun() &&
                MmkvManager.decodeSettingsBool("pref_data_stall_watchdog_v1", true)
        },
        statsProvider = { com.belvetec.ang.service.TProxyService.TProxyGetStats() },
        coreRunning = { V2RayServiceManager.isRunning() },
        hevAlive = { tun2SocksService != null && isRunning },
        rotationEligible = { MmkvManager.decodeSettingsBool("pref_data_stall_rotation_v1", true) },
        act = { action -> performStallRecovery(action) }
    )

    /** The owner of this service's start lifecycle. */
    private val starts = CoreStarts()

    /**
     * Request for the default internet network, used to track the underlying network of the tunnel.
     */
    private val defaultNetworkRequest by lazy {
        NetworkRequest.Builder().apply {
            addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_RESTRICTED)
        }.build()
    }
    private val connectivity by lazy { getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager }
    private val defaultNetworkCallback by lazy {
        object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                // Reports the current default network as the tunnel's underlying network. This
                // lets the system judge metering and connectivity from that network.
                setUnderlyingNetworks(arrayOf(network))
            }

            override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
                setUnderlyingNetworks(arrayOf(network))
            }

            override fun onLost(network: Network) {
                // null hands underlying-network tracking back to the system default.
                setUnderlyingNetworks(null)
            }
        }
    }

    override fun getService(): Service {
        return this
    }

    override fun onCreate() {
        super.onCreate()
        StrictMode.setThreadPolicy(StrictMode.ThreadPolicy.Builder().permitAll().build())

        // Set up service control manager
        V2RayServiceManager.setServiceControl(SoftReference(this))
    }

    override fun onRevoke() {
        // askStop is called directly, not posted, so it is not queued behind earlier lane work.
        // The teardown itself is queued.
        CoreLane.askStop()
        CoreLane.post {
            stopAllService()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // A stop always wins: a start still deferred or queued must never fire after it.
        starts.destroy()
        CoreLane.post {
            stallWatchdog.disarm()
            // stopAllService only runs when a tunnel exists. It also calls stopSelf and clears
            // mInterface.
            if (mInterface != null) {
                stopAllService()
            }
        }
        NotificationManager.cancelNotification()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Promote to the foreground the instant the service starts, even while the start waits
        // behind the asset gate.
        val notification = NotificationCompat.Builder(this, "RAY_NG_M_CH_ID")
            .setSmallIcon(R.drawable.ic_stat_name)
            .setContentTitle("Connecting...")
            .setPriority(NotificationCompat.PRIORITY_MIN)
            .build()
        // Notification id 1 is reused on every pass, so repeated starts update one notification.
        startForeground(1, notification)

        // Waiting behind a missing geo asset and capping repeated starts are both owned by [CoreStarts].
        val waited = starts.waited(startId)
        val attempt = starts.mark(startId)

        // Don't start hev tun2socks until geoip.dat/geosite.dat are in place (first launch). One
        // defer serves every request that arrives while the copy runs.
        if (!GeoAssets.isReady()) {
            // A start that already waited once and still finds no assets is given up.
            // START_NOT_STICKY keeps the system from recreating it.
            if (waited) {
                starts.giveUp(startId, attempt, ::refuseStart, ::stoppedWaiting)
                return START_NOT_STICKY
            }
            starts.defer(startId, attempt)
            // Re-enters onStartCommand with the same startId once the copy ends, so
            // startForeground and the waited check run again.
            GeoAssets.afterCopy(this) { onStartCommand(intent, flags, startId) }
            return START_STICKY
        }

        // hand runs startOnLane on the lane. Its stop path runs stopAllService.
        starts.hand(startId, attempt, ::refuseStart, { stopAllService() }) { start -> startOnLane(start) }
        return START_STICKY
    }

    /** Runs ON the lane: tear down a running core, pick the port, build the tun, start the core,
     *  then hev — and arm the watchdog only when all three landed. */
    private fun startOnLane(start: CoreStarts.Start) {
        // Disarm first so no watchdog tick fires while the old core and tun2socks are torn down.
        stallWatchdog.disarm()
        // Stop the running core before building the new tunnel; when it does not release within
        // the bound, this start is refused.
        if (V2RayServiceManager.isRunning()) {
            // tun2socks is stopped and dropped before the core, so it is never left bound to a
            // core being stopped.
            tun2SocksService?.stopTun2Socks()
            tun2SocksService = null
            if (!V2RayServiceManager.stopCoreLoopBlocking(40)) {
                refuseStart(start.id)
                return
            }
        }

        // Pick the local SOCKS port before building the tunnel.
        CorePorts.choose(SettingsManager.configuredSocksPort(), SettingsManager.socksListenHost())

        // Setup VPN service
        setupVpnService()

        if (mInterface == null) {
            Log.e(AppConfig.TAG, "VPN setup failed, stopping service")
            MessageUtil.sendMsg2UI(this, 32, "")
            stopSelf(start.id)
            return
        }

        // The start was superseded while we were building; leave the tunnel to the newer pass.
        if (!start.goOn()) return

        val fd = mInterface?.fd
        Log.w("VPN_DEBUG", "=== VPN INTERFACE CREATED === fd=$fd, isUsingHevTun=${SettingsManager.isUsingHevTun()}")

        // Start V2Ray Core with the TUN file descriptor
        startService()
        // startService has already reported the failure and run stopAllService.
        if (!V2RayServiceManager.isRunning()) return

        // A tun2socks whose config could not be written fails the whole start.
        try {
            runTun2socks()
        } catch (e: IOException) {
            Log.e(AppConfig.TAG, "hev not started: its config was not written", e)
            // Cleared first so stopAllService does not call stopTun2Socks on the instance that
            // failed.
            tun2SocksService = null
            stopAllService()
            refuseStart(start.id)
            return
        }
        // Arm the data-stall watchdog only now — tunnel, core and tun2socks are all up.
        stallWatchdog.arm()
    }

    /** A refused start is reported to the UI as a start failure. */
    private fun refuseStart(startId: Int) {
        // Code 32 is sent to the UI for a start failure. stoppedWaiting sends 41 instead.
        MessageUtil.sendMsg2UI(this, 32, "")
        stopSelf(startId)
    }

    /** A stop won while the start waited behind the geo-asset gate; reported as stopped, not failed. */
    private fun stoppedWaiting(startId: Int) {
        MessageUtil.sendMsg2UI(this, V2RayServiceManager.MSG_STATE_STOP_SUCCESS, "")
        stopSelf(startId)
    }

    /**
     * Starts the V2Ray core service.
     */
    override fun startService() {
        if (mInterface == null) {
            Log.e(AppConfig.TAG, "Failed to create VPN interface")
            return
        }

        val fd = mInterface?.fd
        Log.w("VPN_DEBUG", "=== STARTING CORE LOOP === fd=$fd")
        val coreStarted = V2RayServiceManager.startCoreLoop(mInterface)
        if (!coreStarted) {
            Log.e("VPN_DEBUG", "!!! CORE LOOP FAILED TO START !!!")
            MessageUtil.sendMsg2UI(this, 32, "")
            stopAllService()
        } else {
            Log.w("VPN_DEBUG", "=== CORE LOOP STARTED OK ===")
        }
    }

    override fun stopService() {
        stopAllService(true)
    }

    override fun vpnProtect(socket: Int): Boolean {
        // protect() excludes the socket from the tunnel, so the core's own outbound traffic does
        // not loop back into it.
        return protect(socket)
    }

    /**
     * Synchronous, hev-only, fail-closed data-path re-bind.
     *
     * Builds the NEW tunnel first and only tears the old one down on success — the complement
     * of [configureVpnService], which closes the old FIRST. Here `establish()` returning null
     * keeps the old tunnel carrying traffic and reports failure up. On a non-hev data path it
     * falls back to a cold restart.
     *
     * @param needsXrayRestart true to also restart the core on the new tunnel.
     * @return true when the new tunnel is up; false when establish() failed or the re-bind threw.
     */
    override fun reestablishInPlace(needsXrayRestart: Boolean): Boolean {
        if (!SettingsManager.isUsingHevTun()) {
            // Non-hev data path: no app-level socket re-bind here, so self-heal to a cold restart
            // and report "not done".
            coldSelfHeal("non-hev data path (seamless is hev-only)")
            return false
        }
        val oldFd = mInterface
        // Only rebinds an established tunnel. isRunning is set only after a successful establish
        // in configureVpnService.
        if (oldFd == null || !isRunning) return false
        val builder = Builder()
        try {
            // Builder configuration can throw before any state is touched, which leaves the old
            // tunnel fully intact.
            configureNetworkSettings(builder)
            configurePerAppProxy(builder)
            configurePlatformFeatures(builder)
        } catch (e: Exception) {
            Log.e("VPN_DEBUG", "reestablishInPlace: builder config failed, keeping old tunnel", e)
            return false
        }
        // Fail-closed: a null/throw from establish() keeps the old tunnel.
        val newFd = try {
            builder.establish()
        } catch (e: Exception) {
            Log.e("VPN_DEBUG", "reestablishInPlace: establish() threw, keeping old tunnel", e)
            null
        }
        if (newFd == null) {
            Log.e("VPN_DEBUG", "reestablishInPlace: establish() returned null -> FAIL-CLOSED, old tunnel kept")
            return false
        }
        // Switch mInterface before restarting anything, because runTun2socks reads mInterface and
        // must bind to the new descriptor.
        mInterface = newFd
        try {
            if (needsXrayRestart) {
                // The core must be confirmed down before it is started on the new tunnel.
                if (!V2RayServiceManager.stopCoreLoopBlocking()) {
                    // error() throws IllegalStateException, which the catch below turns into a
                    // cold self-heal.
                    error("core did not release within bound; route to cold self-heal")
                }
                val started = V2RayServiceManager.startCoreLoop(newFd)
                if (!started) {
                    error("startCoreLoop returned false on new fd")
                }
            }
            // The old tun2socks is stopped, and runTun2socks then binds a new one to the new
            // descriptor.
            tun2SocksService?.stopTun2Socks()
            runTun2socks()
        } catch (e: Exception) {
            // The new tunnel is already established: self-heal to a cold restart instead of
            // reporting failure with a half-bound data path, and release the old tunnel.
            Log.e("VPN_DEBUG", "reestablishInPlace: POST-ESTABLISH failure -> COLD self-heal", e)
            coldSelfHeal("post-establish data-path re-bind failed: ${e.message}")
            // After a post-establish failure the old descriptor is still closed, and any close
            // error is swallowed. mInterface already points at the new one.
            runCatching { oldFd.close() }
            return false
        }
        // New tunnel is carrying traffic — only now release the old one.
        try {
            oldFd.close()
        } catch (e: Exception) {
            Log.e("VPN_DEBUG", "reestablishInPlace: failed to close old interface (non-fatal)", e)
        }
        // The dataplane sockets are new: re-baseline the stall watchdog.
        stallWatchdog.reseed()
        return true
    }

    /**
     * Cold restart of the whole service, used when an in-place re-bind cannot be done.
     */
    private fun coldSelfHeal(reason: String) {
        try {
            // stopService runs first, then startVService, with 500L passed in between. A thrown
            // exception is only logged, so the caller still gets false.
            CoreLane.restart({ stopService() }, 500L) { V2RayServiceManager.startVService(applicationContext) }
        } catch (e: Exception) {
            Log.e("VPN_DEBUG", "coldSelfHeal failed", e)
        }
    }

    override fun redialCore(): Boolean {
        if (softRedialCore()) {
            return true
        }
        coldSelfHeal("server switch: the core did not come back on the new config")
        return false
    }

    // ── Data-stall recovery ──

    /**
     * Synchronous CORE-only re-dial while the TUN persists (VPN interface + tun2socks stay up).
     * The core loop is stopped and started again on the same tunnel; tun2socks is re-bound only
     * when the local SOCKS credentials or port changed.
     *
     * @return true on a confirmed re-dial; false when the core stop/start or the tun2socks
     *   re-bind failed.
     */
    private fun softRedialCore(): Boolean {
        val tunnel = mInterface ?: return false
        // Capture the loopback socks credentials and port before the re-dial, to tell whether
        // tun2socks has to be re-bound afterwards.
        val oldCreds = LocalSocksAuthSession.credsForSession
        val oldSocksPort = SettingsManager.getSocksPort()
        // The core must be confirmed down before it is re-pointed.
        if (!V2RayServiceManager.stopCoreLoopBlocking()) return false
        val started = V2RayServiceManager.startCoreLoop(tunnel)
        if (!started) return false
        // Re-bind tun2socks when the port or the per-session credentials changed.
        if (ConnectRecoveryPolicy.needsHevRebind(oldCreds, LocalSocksAuthSession.credsForSession) ||
            SettingsManager.getSocksPort() != oldSocksPort) {
            tun2SocksService?.stopTun2Socks()
            try {
                runTun2socks()
            } catch (e: IOException) {
                // A working core behind a dead tun2socks is not a success.
                Log.e(AppConfig.TAG, "hev not re-bound: its config was not written", e)
                // With tun2SocksService null, tunAlive is false, so the watchdog stops treating
                // the tunnel as alive.
                tun2SocksService = null
                return false
            }
        }
        return true
    }

    /**
     * Executes the gate-chosen recovery. Always on CoreLane (the watchdog loop's lane).
     */
    private fun performStallRecovery(action: DataStallGate.RecoveryAction) {
        when (action) {
            DataStallGate.RecoveryAction.SOFT_REDIAL -> {
                Log.w(AppConfig.TAG, "data-stall watchdog: SOFT core-only re-dial")
                // The result is ignored. The gate decides the next step from the traffic it sees
                // afterwards.
                softRedialCore()
            }
            DataStallGate.RecoveryAction.HARD_REESTABLISH -> {
                Log.w(AppConfig.TAG, "data-stall watchdog: HARD in-place reestablish")
                // Fail-closed: a refused establish keeps the old tunnel.
                reestablishInPlace(needsXrayRestart = true)
            }
            DataStallGate.RecoveryAction.ROTATE_REDIAL -> {
                // Escalate to a traffic check and server switch via the stall signal.
                Log.w(AppConfig.TAG, "data-stall watchdog: ROTATE → K8 traffic check and switch")
                TrafficSignals.stall()
            }
            DataStallGate.RecoveryAction.BACKOFF -> { /* gate already backed off; lane re-checks */ }
        }
    }

    override fun attachBaseContext(newBase: Context?) {
        val context = newBase?.let {
            MyContextWrapper.wrap(newBase, SettingsManager.getLocale())
        }
        super.attachBaseContext(context)
    }

    /**
     * Sets up the VPN service.
     * Prepares the VPN and configures it if preparation is successful.
     */
    private fun setupVpnService() {
        // A non-null result means the user has not granted VPN consent. The service cannot ask for
        // it, so it stops.
        val prepare = prepare(this)
        if (prepare != null) {
            Log.e(AppConfig.TAG, "VPN preparation failed")
            stopSelf(starts.taken())
            return
        }

        if (!configureVpnService()) {
            Log.e(AppConfig.TAG, "VPN configuration failed")
            stopSelf(starts.taken())
            return
        }
    }

    /**
     * Configures the VPN service.
     * @return true if the VPN service was configured successfully, false otherwise.
     */
    private fun configureVpnService(): Boolean {
        val builder = Builder()

        Log.w("VPN_DEBUG", "=== CONFIGURING NETWORK ===")
        configureNetworkSettings(builder)
        Log.w("VPN_DEBUG", "=== CONFIGURING PER-APP PROXY ===")
        configurePerAppProxy(builder)
        // The old interface is closed before establish(), so traffic has no tunnel until the new
        // one is up. reestablishInPlace does the opposite and keeps the old one until the new one
        // succeeds.
        try {
            // Close old interface before establishing new one
            mInterface?.close()
        } catch (e: Exception) {
            // Ignore
        }
        configurePlatformFeatures(builder)

        try {
            val newFd = builder.establish()
            if (newFd == null) {
                // The VPN could not be established; fail cleanly with no interface.
                Log.e(AppConfig.TAG, "VPN establish() returned null")
                stopAllService()
                return false
            }
            mInterface = newFd
            // This is the only place isRunning becomes true, and only when establish() returned a
            // descriptor.
            isRunning = true
            return true
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "Failed to establish VPN interface", e)
            stopAllService()
            return false
        }
    }

    /**
     * Configures network settings for the VPN.
     * @param builder The VPN service builder.
     */
    private fun configureNetworkSettings(builder: Builder) {
        val vpnConfig = SettingsManager.getCurrentVpnInterfaceAddressConfig()
        val bypassLan = (SettingsManager.routingRulesetsBypassLan())

        // Configure MTU, IPv4 address, and routes
        builder.setMtu(SettingsManager.getVpnMtu())
        // `addAddress` takes the prefix length, not a netmask.
        builder.addAddress(vpnConfig.ipv4Client, 30)

        if (bypassLan) {
            // Each entry must be "address/prefix". An entry without "/" or with a non-numeric
            // prefix throws here.
            AppConfig.ROUTED_IP_LIST.forEach {
                val addr = it.split('/')
                builder.addRoute(addr[0], addr[1].toInt())
            }
        } else {
            // Without the LAN bypass, all IPv4 traffic goes through the tunnel.
            builder.addRoute("0.0.0.0", 0)
        }

        // Configure IPv6 if enabled
        if (MmkvManager.decodeSettingsBool("pref_prefer_ipv6")) {
            // A prefix of 126 is the IPv6 counterpart of the /30 above, 4 addresses.
            builder.addAddress(vpnConfig.ipv6Client, 126)
            if (bypassLan) {
                builder.addRoute("2000::", 3) // Currently only 1/8 of total IPv6 is in use
                builder.addRoute("fc00::", 18) // IPv6 Unique Local Addresses
            } else {
                builder.addRoute("::", 0)
            }
        }

        // Configure DNS servers, keeping only plain IP addresses
        SettingsManager.getVpnDnsServers()
            .filter { Utils.isPureIpAddress(it) }
            .forEach { builder.addDnsServer(it) }

        // Session name shown in the system VPN settings.
        builder.setSession(V2RayServiceManager.runningServerName)
    }

    /**
     * Configures platform-specific features for the VPN.
     * @param builder The VPN service builder.
     */
    private fun configurePlatformFeatures(builder: Builder) {
        // Requires Android 9+ for default network
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // The callback is requested on every configure. A failure is only logged so the
                // tunnel is still built.
                connectivity.requestNetwork(defaultNetworkRequest, defaultNetworkCallback)
            } catch (e: Exception) {
                Log.e(AppConfig.TAG, "Failed to request default network", e)
            }
        }

        // Requires Android Q+ for metered API
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            builder.setMetered(false)

            // Configure HTTP proxy if enabled
            if (MmkvManager.decodeSettingsBool("pref_append_http_proxy")) {
                // Use our own HTTP port for the proxy (not socks port!)
                val httpPort = SettingsManager.getHttpPort()
                // Apps that honour the system proxy get the loopback HTTP port, not the SOCKS
                // port.
                builder.setHttpProxy(
                    ProxyInfo.buildDirectProxy("127.0.0.1", httpPort)
                )
            }
        }
    }

    /**
     * Configures per-app proxy settings for the VPN.
     *
     * The current per-app plan is resolved by [PerAppLockSource] (taking lockdown into account),
     * turned into an allow/disallow program by [PerAppRoutingPolicy] and applied to the builder.
     */
    private fun configurePerAppProxy(builder: Builder) {
        // isLockdownEnabled exists from API 29. Older devices, or a throw, count as no lockdown.
        val isLockdown = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            runCatching { isLockdownEnabled }.getOrDefault(false)
        } else false
        // Stored before the plan is resolved, so PerAppLockSource sees the same lockdown value
        // used here.
        PerAppLockSource.lastLockdown = isLockdown
        val resolved = PerAppLockSource.currentPlan(
            context = this,
            lockdownActive = isLockdown,
            installedLaunchable = { installedLaunchablePackages() },
        )
        val plan = resolved.plan
        val bypassSet = resolved.bypassSet
        val coreInjectBypass = resolved.hardCore

        // The builder methods are injected so the stateful `VpnService.Builder` stays here.
        val l1Program = PerAppRoutingPolicy.l1Program(
            plan,
            bypassSet,
            MmkvManager.decodeSettingsBool("pref_bypass_apps"),
            "ru.valvotra.vpn",
        )
        val applyResult = PerAppRoutingPolicy.executeL1(
            program = l1Program,
            allow = { builder.addAllowedApplication(it) },
            disallow = { builder.addDisallowedApplication(it) },
        )
        // Hard-bypass packages that still end up inside the tunnel.
        val hardInTun = if (l1Program.kind == L1Kind.ALLOW && !applyResult.usedFallback) {
            plan.hardBypass.count { it !in applyResult.applied }
        } else {
            plan.hardBypass.count { it in applyResult.applied }
        }
        Log.i(
            "HARD_LOCK",
            "plan mode=${plan.mode} kind=${l1Program.kind} " +
                "hard=$hardInTun/${plan.hardBypass.size} core=${coreInjectBypass.size} " +
                "lockdown=$isLockdown applied=${applyResult.applied.size} " +
                "failed=${applyResult.failed.size} fallback=${applyResult.usedFallback} " +
                "inTun=${plan.inTunApps.size} strip=${plan.stripRuDirect}",
        )
        if (applyResult.failed.isNotEmpty()) {
            // Only the first 20 refused packages are logged, to keep the line bounded.
            Log.w("HARD_LOCK", "refused by the builder: ${applyResult.failed.take(20)}")
        }
    }

    /**
     * Enumerates the packages that have a launcher activity.
     */
    private fun installedLaunchablePackages(): Set<String> {
        return try {
            val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            val activities = packageManager.queryIntentActivities(intent, 0)
            // linkedSetOf keeps query order and collapses apps that have several launcher
            // activities. Entries without activityInfo are skipped.
            activities.mapNotNullTo(linkedSetOf()) { it.activityInfo?.packageName }
        } catch (e: Exception) {
            Log.e(AppConfig.TAG, "installedLaunchablePackages failed", e)
            emptySet()
        }
    }

    /**
     * Runs the tun2socks process.
     * Uses the appropriate tun2socks implementation based on configuration.
     */
    private fun runTun2socks() {
        val tunnel = mInterface ?: run {
            Log.e("VPN_DEBUG", "!!! runTun2socks: mInterface is NULL !!!")
            return
        }
        val usingHevTun = SettingsManager.isUsingHevTun()
        // The descriptor is read only for the log. A closed descriptor shows -1 instead of
        // throwing.
        val fd = runCatching { tunnel.fd }.getOrDefault(-1)
        Log.w("VPN_DEBUG", "=== runTun2socks: isUsingHevTun=$usingHevTun, fd=$fd ===")
        // On the non-hev path tun2SocksService stays null, so tunAlive is false and the watchdog
        // never acts.
        if (SettingsManager.isUsingHevTun()) {
            tun2SocksService = TProxyService(applicationContext, tunnel)
        } else {
            tun2SocksService = null
        }
        tun2SocksService?.startTun2Socks()
    }

    /**
     * Stops the VPN service.
     * @param isForced Whether to force stop the service.
     */
    private fun stopAllService(isForced: Boolean = true) {
        // Disarm first so no recovery starts against a tunnel that is being torn down.
        stallWatchdog.disarm() // no watchdog tick on a dead tunnel
        isRunning = false

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                // Unregistering a callback that was never registered throws. That case is ignored.
                connectivity.unregisterNetworkCallback(defaultNetworkCallback)
            } catch (e: Exception) {
                // Ignore
            }
        }

        // Teardown order is tun2socks, then core, then the descriptor, so nothing keeps reading
        // from a closed tunnel.
        tun2SocksService?.stopTun2Socks()
        tun2SocksService = null

        V2RayServiceManager.stopCoreLoop()

        // Only a forced stop closes the descriptor and stops the service. Every caller here uses
        // the default true.
        if (isForced) {
            stopSelf(starts.taken())
            try {
                mInterface?.close()
            } catch (e: Exception) {
                Log.e(AppConfig.TAG, "Failed to close VPN interface", e)
            }
            mInterface = null
        }
    }

}
