package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import dagger.Lazy
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import ru.valvotra.vpn.chat.ChatKit
import ru.valvotra.vpn.data.auth.AuthTokenManager
import ru.valvotra.vpn.data.auth.DeviceReentry
import ru.valvotra.vpn.data.model.MeResponse
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.UserProfileCache
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.domain.connection.SubscriptionCheck

class VpnViewModel(
    private val vpnRepository: VpnRepository,
    private val apiRepository: ApiRepository,
    private val authTokenManager: AuthTokenManager,
    private val userProfileCache: UserProfileCache,
    private val chatKit: Lazy<ChatKit>,
    private val deviceReentry: DeviceReentry,
    private val meOrder: MeOrder
) : ViewModel() {
    private val _appState = MutableStateFlow(AppUiState())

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
        val keptOwner: Long? = userProfileCache.cachedMe?.user?.id
        val chat = chatKit.get()
        chat.holdFor(keptOwner)
        // The token is dropped before relogin, and reenter always asks deviceAuth for a new one.
        authTokenManager.clearToken()
        userProfileCache.clear()

        return chat.relogin(
            keptOwner = keptOwner,
            ownerOf = { it?.user?.id },
            relogin = { reenter() }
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
    private suspend fun reenter(): MeResponse? {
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
    private suspend fun connectionUuidOrSaved(): String? = try {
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
                hasServerSelectorFeature = enabled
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
            !SubscriptionCheck.snapshotRaises(userProfileCache.cachedMe?.subscription, me.subscription)) {
            return false
        }
        // Skip when meOrder rejects this write.
        if (!meOrder.write(mine, real = !me.fromSnapshot)) return false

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

}
