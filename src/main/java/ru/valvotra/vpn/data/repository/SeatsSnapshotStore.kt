package ru.valvotra.vpn.data.repository

/** MMKV instance id + the single key holding the seats snapshot JSON. */
const val USER_PROFILE_MMKV_ID = "USER_PROFILE_CACHE"
const val SEATS_SNAPSHOT_KEY = "seats_snapshot"

/**
 * Holds one value; write returns a Boolean, clear returns nothing.
 */
interface SeatsSnapshotStore {
    fun read(): String? // null when nothing is stored
    fun write(snapshot: String): Boolean
    fun clear()
}
