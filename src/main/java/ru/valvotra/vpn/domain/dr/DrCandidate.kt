package ru.valvotra.vpn.domain.dr

import okhttp3.HttpUrl

/**
 * One endpoint the [DrEndpointResolver] may talk to. The ladder order is
 * [DrTier.PRIMARY] → [DrTier.API_SIBLING] → [DrTier.IP_PIN] → [DrTier.DR].
 *
 * [baseUrl] is the scheme+host root. [ipPin] is set only for [DrTier.IP_PIN]
 * candidates; [DrEndpointResolver.seedFor] turns it into the seed used to connect by
 * address while keeping the hostname.
 * Call `candidates()` on [DrEndpointResolver] to obtain the current ordered list.
 */
data class DrCandidate(
    val baseUrl: HttpUrl,
    val tier: DrTier,
    val ipPin: String? = null,
) {
    /** The hostname of [baseUrl] (no scheme, no port). */
    val host: String get() = baseUrl.host

    /** True for every tier except [DrTier.DR]. */
    val isApiCapable: Boolean get() = tier != DrTier.DR
}
