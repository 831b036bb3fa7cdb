package ru.valvotra.vpn.data.repository

import android.util.Log
import com.tencent.mmkv.MMKV
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.valvotra.vpn.data.model.MeResponse

/**
 * Caches the user's [MeResponse] profile and connection uuid in MMKV and publishes
 * every saved profile through [liveMe].
 */
@Singleton
class UserProfileCache @Inject constructor(
    private val json: Json,
    private val privateStore: ProfilePrivateStore, // PROFILE-PRIVACY: wiped on clear()
) : ProfileIdentity {

    companion object {
        private const val TAG = "UserProfileCache"
        private const val KEY_ME_RESPONSE = "me_response"
        private const val KEY_CONN_UUID = "connection_uuid"
        private const val KEY_LAST_SYNC = "last_sync_timestamp"
    }

    /**
     * MULTI_PROCESS_MODE lets other processes share and update this same store.
     */
    private val mmkv: MMKV = MMKV.mmkvWithID("USER_PROFILE_CACHE", MMKV.MULTI_PROCESS_MODE)

    private val _liveMe = MutableStateFlow<LiveMe?>(null)

    /**
     * The latest saved profile, paired with a sequence number that grows on every save.
     * Null until the first save.
     */
    override val liveMe: StateFlow<LiveMe?> = _liveMe.asStateFlow()

    fun saveProfile(me: MeResponse, connectionUuid: String?) {
        try {
            mmkv.encode(KEY_ME_RESPONSE, json.encodeToString(me))
            // A null uuid keeps the previously cached one rather than erasing it.
            if (connectionUuid != null) {
                mmkv.encode(KEY_CONN_UUID, connectionUuid)
            }
            // Stored as epoch milliseconds. clear() removes it together with the profile.
            mmkv.encode(KEY_LAST_SYNC, System.currentTimeMillis())
            Log.i(TAG, "Profile and UUID successfully cached.")
        } catch (e: Exception) {
            Log.e(TAG, "Failed to cache profile", e)
        }
        // Runs even when persisting failed, so observers still get the new profile. seq starts
        // from 0, so the first save publishes 1.
        _liveMe.update { LiveMe((it?.seq ?: 0) + 1, me) }
    }

    /**
     * The cached owner id. Malformed/absent cache or a non-positive id → null.
     */
    override fun cachedOwner(): Long? =
        runCatching {
            // runCatching turns any decode failure into null. Ids of 0 or below are also treated
            // as absent.
            mmkv.decodeString(KEY_ME_RESPONSE)?.let { json.decodeFromString<MeResponse>(it).user?.id }
        }.getOrNull()?.takeIf { it > 0L }

    fun getCachedMe(): MeResponse? {
        return try {
            val storedString = mmkv.decodeString(KEY_ME_RESPONSE)
            android.util.Log.d("DIAG_MMKV", "getCachedMe: raw string length=${storedString?.length ?: -1}")
            if (storedString != null) {
                val result = json.decodeFromString<MeResponse>(storedString)
                android.util.Log.d("DIAG_MMKV", "getCachedMe: decoded OK")
                result
            } else null
        } catch (e: Exception) {
            Log.e("UserProfileCache", "Failed to decode cached profile", e)
            android.util.Log.e("DIAG_MMKV", "getCachedMe: DECODE FAILED!", e)
            null
        }
    }

    fun getCachedConnectionUuid(): String? {
        return mmkv.decodeString(KEY_CONN_UUID)
    }

    /**
     * liveMe is not reset here, so observers keep seeing the last published profile.
     */
    fun clear() {
        mmkv.removeValueForKey(KEY_ME_RESPONSE)
        mmkv.removeValueForKey(KEY_CONN_UUID)
        mmkv.removeValueForKey(KEY_LAST_SYNC)
        // Seats snapshot kept in the same MMKV instance.
        mmkv.removeValueForKey("seats_snapshot")
        // PROFILE-PRIVACY: private profile fields.
        privateStore.clearAll()
    }
}
