/*
 * Keeps the app's persistent state in four MMKV instances. MAIN holds the selected guid, the guid
 * list and a snapshot blob. PROFILE_CONFIG holds each profile as Gson JSON keyed by guid,
 * SERVER_RAW holds raw core configs under the same guid, and SETTING holds UI choices, the banner
 * cache and general settings. Storing a profile writes its JSON, lists its guid and selects it
 * when nothing is selected; removing it undoes all of this. Every instance is opened in
 * multi-process mode.
 */
package ru.valvotra.vpn.handler

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.util.UUID
import ru.valvotra.vpn.dto.ProfileItem

/**
 * The app's MMKV stores: the server list and selection (MAIN), the profiles (SERVER_CONFIG), their
 * raw core configs (SERVER_RAW) and the settings (SETTING).
 */
object MmkvManager {
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE_CONFIG = "PROFILE_CONFIG"
    private const val ID_SERVER_RAW = "SERVER_RAW"
    private const val ID_SETTING = "SETTING"

    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    private const val KEY_SERVER_SNAPSHOT = "server_snapshot_blob"
    private const val KEY_BANNERS_JSON = "banners_config_json"
    private const val KEY_BANNERS_FETCHED_AT = "banners_config_fetched_at"
    private const val KEY_FAVORITE_SERVERS = "favorite_server_codes"
    private const val KEY_RECENT_SERVERS = "recent_server_codes"
    private const val KEY_SELECTED_SERVER_CODE = "selected_server_code"
    const val PREF_IS_BOOTED = "pref_is_booted"

    private val gson = Gson()

    /**
     * Each accessor asks MMKV for its instance by id on every call instead of keeping it in a
     * field.
     */
    private fun main() = MMKV.mmkvWithID(ID_MAIN, MMKV.MULTI_PROCESS_MODE)
    private fun profiles() = MMKV.mmkvWithID(ID_PROFILE_CONFIG, MMKV.MULTI_PROCESS_MODE)
    private fun raws() = MMKV.mmkvWithID(ID_SERVER_RAW, MMKV.MULTI_PROCESS_MODE)
    private fun settings() = MMKV.mmkvWithID(ID_SETTING, MMKV.MULTI_PROCESS_MODE)

    // ── servers ──

    fun getSelectServer(): String? = main().decodeString(KEY_SELECTED_SERVER)

    fun setSelectServer(guid: String) {
        main().encode(KEY_SELECTED_SERVER, guid)
    }

    /** The guids of the stored profiles, in the order they were added. */
    fun decodeServerList(): MutableList<String> {
        // A missing or unreadable list reads as empty, which leaves every profile out of the list
        // without deleting its stored entry.
        val json = main().decodeString(KEY_ANG_CONFIGS) ?: return mutableListOf()
        return runCatching { gson.fromJson<MutableList<String>>(json, object : TypeToken<MutableList<String>>() {}.type) }
            .getOrNull() ?: mutableListOf()
    }

    private fun encodeServerList(list: List<String>) {
        // The guid list is kept as one JSON array string, so every change rewrites the whole list.
        main().encode(KEY_ANG_CONFIGS, gson.toJson(list))
    }

    /** The profile of [guid]; null when there is none or it does not read. */
    fun decodeServerConfig(guid: String): ProfileItem? {
        if (guid.isBlank()) return null
        val json = profiles().decodeString(guid) ?: return null
        // A profile whose configType comes back empty is treated as absent, the same as JSON that
        // does not parse.
        return runCatching { gson.fromJson(json, ProfileItem::class.java) }.getOrNull()
            ?.takeIf { it.configType.isNotEmpty() }
    }

    /** Stores [config] under [guid] (a new guid when empty) and lists it; returns the guid. */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // A blank guid gets a random UUID with its dashes removed, which is 32 hex characters.
        val key = guid.ifBlank { UUID.randomUUID().toString().replace("-", "") }
        profiles().encode(key, gson.toJson(config))
        val list = decodeServerList()
        // Storing under an existing guid overwrites the profile but keeps its place in the list.
        if (key !in list) {
            list.add(key)
            encodeServerList(list)
        }
        // The first profile stored while nothing is selected becomes the selection.
        if (getSelectServer().isNullOrBlank()) setSelectServer(key)
        return key
    }

    fun removeServer(guid: String) {
        if (guid.isBlank()) return
        // The selection is cleared only when it points at the removed guid. The guid then leaves
        // the list, and both its profile and its raw config are deleted.
        if (getSelectServer() == guid) main().removeValueForKey(KEY_SELECTED_SERVER)
        encodeServerList(decodeServerList().filter { it != guid })
        profiles().removeValueForKey(guid)
        raws().removeValueForKey(guid)
    }

    fun decodeServerRaw(guid: String): String? = raws().decodeString(guid)

    fun encodeServerRaw(guid: String, config: String) {
        raws().encode(guid, config)
    }

    fun getServerSnapshotBlob(): String? = main().decodeString(KEY_SERVER_SNAPSHOT)

    fun setServerSnapshotBlob(json: String) {
        main().encode(KEY_SERVER_SNAPSHOT, json)
    }

    // ── server codes chosen in the UI ──

    fun getSelectedServerCode(): String? = settings().decodeString(KEY_SELECTED_SERVER_CODE)

    fun setSelectedServerCode(code: String?) {
        // Passing null removes the stored code instead of storing an empty string.
        if (code == null) settings().removeValueForKey(KEY_SELECTED_SERVER_CODE)
        else settings().encode(KEY_SELECTED_SERVER_CODE, code)
    }

    /**
     * Favorites are kept as a string set, so their order is not kept; recent codes are stored as a
     * JSON list so that their order survives.
     */
    fun getFavoriteServerCodes(): Set<String> = settings().decodeStringSet(KEY_FAVORITE_SERVERS) ?: emptySet()

    fun setFavoriteServerCodes(codes: Set<String>) {
        settings().encode(KEY_FAVORITE_SERVERS, codes)
    }

    /** The recently used server codes, newest first. */
    fun getRecentServerCodes(): List<String> =
        settings().decodeString(KEY_RECENT_SERVERS)
            ?.let { runCatching { gson.fromJson<List<String>>(it, object : TypeToken<List<String>>() {}.type) }.getOrNull() }
            ?: emptyList()

    fun setRecentServerCodes(codes: List<String>) {
        settings().encode(KEY_RECENT_SERVERS, gson.toJson(codes))
    }

    // ── banners ──

    fun getBannersConfigJson(): String? = settings().decodeString(KEY_BANNERS_JSON)

    /**
     * The fetch time reads as 0 when none was ever stored.
     */
    fun getBannersConfigFetchedAt(): Long = settings().decodeLong(KEY_BANNERS_FETCHED_AT, 0L)

    fun setBannersConfig(json: String, fetchedAt: Long) {
        settings().encode(KEY_BANNERS_JSON, json)
        settings().encode(KEY_BANNERS_FETCHED_AT, fetchedAt)
    }

    // ── settings ──

    /** A null value removes the key. */
    fun encodeSettings(key: String, value: String?): Boolean {
        // Removal of the key always reports true.
        if (value != null) return settings().encode(key, value)
        settings().removeValueForKey(key)
        return true
    }

    fun encodeSettings(key: String, value: Int): Boolean = settings().encode(key, value)

    fun encodeSettings(key: String, value: Long): Boolean = settings().encode(key, value)

    fun encodeSettings(key: String, value: Boolean): Boolean = settings().encode(key, value)

    fun encodeSettings(key: String, value: MutableSet<String>): Boolean = settings().encode(key, value)

    fun decodeSettingsString(key: String): String? = settings().decodeString(key)

    fun decodeSettingsString(key: String, defaultValue: String?): String? = settings().decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String): Boolean = settings().decodeBool(key, false)

    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean = settings().decodeBool(key, defaultValue)

    fun decodeSettingsInt(key: String, defaultValue: Int): Int = settings().decodeInt(key, defaultValue)

    fun decodeSettingsLong(key: String, defaultValue: Long): Long = settings().decodeLong(key, defaultValue)

    fun decodeSettingsStringSet(key: String): MutableSet<String>? = settings().decodeStringSet(key)

    /**
     * Start on boot stays off unless true was stored.
     */
    fun decodeStartOnBoot(): Boolean = decodeSettingsBool(PREF_IS_BOOTED, false)

    fun encodeStartOnBoot(startOnBoot: Boolean) {
        encodeSettings(PREF_IS_BOOTED, startOnBoot)
    }
}
