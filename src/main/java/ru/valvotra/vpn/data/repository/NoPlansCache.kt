package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.data.model.PlansResponse

/**
 * [PlansCache] that caches nothing: [get] always misses and [put] is a no-op.
 */
object NoPlansCache : PlansCache {
    override fun get(): PlansResponse? = null
    /**
     * The response is dropped, so the next get still returns null.
     */
    override fun put(response: PlansResponse) = Unit
}
