package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.data.model.PlansResponse

/** Cache seam for the plans catalog. In production wired to
 *  [PersistentPlansCache]. */
interface PlansCache {
    /** Overwrites any previously cached catalog. */
    fun put(response: PlansResponse)

    /** Returns the last cached catalog, or null if nothing usable is cached. */
    fun get(): PlansResponse?
}
