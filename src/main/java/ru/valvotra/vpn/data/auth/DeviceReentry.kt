package ru.valvotra.vpn.data.auth

import javax.inject.Inject
import javax.inject.Provider
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.VpnRepository

@Singleton
class DeviceReentry(
    private val tokens: TokenStore,
    private val register: () -> String?,
) {
    /**
     * Repositories are looked up through the providers each time register runs, not when this
     * object is built.
     */
    @Inject
    constructor(
        tokens: AuthTokenManager,
        api: Provider<ApiRepository>,
        vpnRepository: Provider<VpnRepository>,
    ) : this(
        tokens = tokens,
        register = { api.get().deviceAuthBlocking(vpnRepository.get().getDeviceId()) },
    )

    /** Registers the device again and stores the new token in place of the old one. */
    suspend fun reenter(): String? {
        // On null nothing is saved, so the old token stays.
        val fresh = register() ?: return null
        tokens.saveToken(fresh)
        return fresh
    }

    internal val lock = Mutex()

    /**
     * Returns the existing token or a freshly registered one. Single-flight so
     * concurrent callers without a token trigger exactly one register. The
     * default blocking register runs on Dispatchers.IO.
     */
    suspend fun tokenOrRegister(
        registerNow: suspend () -> String? = { withContext(Dispatchers.IO) { register() } },
    ): String? = lock.withLock {
        // Read inside the lock, so callers queued behind one that registered get its saved token
        // instead of registering again.
        tokens.getToken()?.let { return@withLock it }
        val fresh = registerNow() ?: return@withLock null
        tokens.saveToken(fresh)
        fresh
    }
}
