package ru.valvotra.vpn.data.repository

/**
 * Cache of subscription bodies, one entry per subscription uuid.
 *
 * put: persists [body] for [subUuid].
 *
 * get: the cached body for [subUuid].
 *
 * isEmpty: whether no body is stored for [subUuid].
 */
interface SubscriptionBodyCache {
    fun put(subUuid: String, body: String)
    /**
     * Nullable result: callers must handle a uuid with no cached body.
     */
    fun get(subUuid: String): String?
    fun isEmpty(subUuid: String): Boolean
}
