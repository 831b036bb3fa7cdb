package ru.valvotra.vpn.data.repository

const val PROFILE_PRIVATE_MMKV_ID = "PROFILE_PRIVATE"

/**
 * Profile-private persistence seam: read / write / remove / clearAll a single
 * string by key.
 */
interface ProfilePrivateStore {
    /**
     * Only write returns an outcome; remove and clearAll give callers no result.
     */
    fun read(key: String): String?

    fun write(
        key: String,
        value: String
    ): Boolean

    fun remove(key: String)

    fun clearAll()
}
