/*
 * Persists banner state as typed key-value pairs by passing each getter and setter straight to the
 * settings store in MmkvManager. The long, int and boolean getters take a fallback default;
 * getString takes none and may return null.
 */
package ru.valvotra.vpn.promo

import ru.valvotra.vpn.handler.MmkvManager

/**
 * Production [BannerStateStore] backed by the MMKV settings store via [MmkvManager].
 */
class MmkvBannerStateStore : BannerStateStore {
    override fun getLong(key: String, default: Long): Long = MmkvManager.decodeSettingsLong(key, default)
    override fun setLong(key: String, value: Long) { MmkvManager.encodeSettings(key, value) }
    override fun getInt(key: String, default: Int): Int = MmkvManager.decodeSettingsInt(key, default)
    override fun setInt(key: String, value: Int) { MmkvManager.encodeSettings(key, value) }
    override fun getBool(key: String, default: Boolean): Boolean = MmkvManager.decodeSettingsBool(key, default)
    override fun setBool(key: String, value: Boolean) { MmkvManager.encodeSettings(key, value) }
    override fun getString(key: String): String? = MmkvManager.decodeSettingsString(key)
    override fun setString(key: String, value: String) { MmkvManager.encodeSettings(key, value) }
}
