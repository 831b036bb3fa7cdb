package ru.valvotra.vpn.data.repository

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * [ProfileIdentity] for contexts with no live identity.
 *
 * [liveMe] is a StateFlow that always holds null and [cachedOwner] is null.
 */
object NoProfileIdentity : ProfileIdentity {
    /**
     * The mutable flow is never exposed, so it never emits anything but its initial null.
     */
    override val liveMe: StateFlow<LiveMe?> = MutableStateFlow<LiveMe?>(null).asStateFlow()
    override fun cachedOwner(): Long? = null
}
