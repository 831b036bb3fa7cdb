package ru.valvotra.vpn.data.repository

/**
 * Synchronous key/value persistence.
 *
 * read: raw stored string for [key].
 *
 * write: persists [value] under [key].
 */
interface SubscriptionBodyPersistence {
    /**
     * Synchronous: calls block the caller, and callers must handle a null read.
     */
    fun read(key: String): String?
    fun write(key: String, value: String)
}
