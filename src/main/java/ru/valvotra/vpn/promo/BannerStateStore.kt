/*
 * Key-value storage that BannerPolicy keeps its banner display counters in; each getter takes a
 * default for a missing key, except getString, which returns null.
 */
package ru.valvotra.vpn.promo

/** Ключ-значение для счётчиков показов баннеров, которые ведёт [BannerPolicy]. */
interface BannerStateStore {
    fun getLong(key: String, default: Long): Long
    fun setLong(key: String, value: Long)
    fun getInt(key: String, default: Int): Int
    fun setInt(key: String, value: Int)
    fun getBool(key: String, default: Boolean): Boolean
    fun setBool(key: String, value: Boolean)
    fun getString(key: String): String?
    fun setString(key: String, value: String)
}
