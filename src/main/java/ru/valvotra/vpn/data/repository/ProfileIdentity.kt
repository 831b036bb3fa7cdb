package ru.valvotra.vpn.data.repository

import kotlinx.coroutines.flow.StateFlow

/**
 * Read-only identity slice of the profile: a live feed of the known user
 * plus the last cached owner.
 */
interface ProfileIdentity {
    /** Live feed of the signed-in user; `null` while unknown. */
    val liveMe: StateFlow<LiveMe?>

    /** Last cached owner id, or `null` when nothing is cached. */
    fun cachedOwner(): Long?
}
