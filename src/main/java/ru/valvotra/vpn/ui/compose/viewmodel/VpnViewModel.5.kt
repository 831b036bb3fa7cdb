package ru.valvotra.vpn.ui.compose.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.mapLatest
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.MeResponse
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.UserProfileCache
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.domain.connection.FirstRun
import ru.valvotra.vpn.domain.connection.SubscriptionCheck
import ru.valvotra.vpn.domain.perapp.PerAppLockSource
import ru.valvotra.vpn.domain.perapp.PerAppRoutingPolicy
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.notification.NotificationScheduler
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive

class VpnViewModel(application: Application) : ViewModel() {
    internal val application: Application = application
    internal val vpnRepository: VpnRepository = VpnRepository(application)
    internal val apiRepository: ApiRepository = ApiRepository.getInstance(application)
    private val userProfileCache: UserProfileCache = UserProfileCache(application)
    private val meOrder = MeOrder()
    private val _routingMode = MutableStateFlow(loadRoutingMode())
    internal val _appState = MutableStateFlow(
        AppUiState(
            isServiceActive = vpnRepository.isServiceRunning,
            supportUnreadCount = userProfileCache.getCachedMe()?.unreadSupport ?: 0
        )
    )
    private var firstRunJob: Job? = null
    private var routingSwitchJob: Job? = null
    @OptIn(ExperimentalCoroutinesApi::class)
    private val onScreen: StateFlow<Boolean> = vpnRepository.vpnState.mapLatest { it == "connecting" }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)
    /**
     * Volatile so a value written on one thread is visible to readers on others.
     */
    @Volatile
    private var perAppHardCore: Set<String>? = null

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
            _appState.update { it.copy(selectorEnabled = true) }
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
                supportUnreadCount = cachedMe.unreadSupport
            )
        }
        // Unlike the offline fallback, this sets the flag both ways.
        val selectorOnStart = OfflineServerListPolicy.selectorEnabledOffline(
            cachedMe.features,
            persistedSelectorFlag()
        )
        _appState.update { it.copy(selectorEnabled = selectorOnStart) }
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
            _appState.update { it.copy(isFirstRunBusy = true) }
        }
        firstRunJob = viewModelScope.launch {
            FirstRun.run({ networkPresence().mayConnect }, { firstRunPass() }, onScreen, vpnRepository.networkChanges)
            _appState.update { it.copy(isFirstRunBusy = false) }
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
    fun clearUnreadSupport() { _appState.update { it.copy(supportUnreadCount = 0) } }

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

    companion object {
        private const val TAG = "VpnViewModel"
    }
}
