package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One control-plane entry of a profile: a host, its pinned IP literal and a
 * weight.
 */
@Serializable
data class ControlPlane(
    /** Control-plane host name. */
    val host: String,
    /** IP literal pinned for `host`. */
    @SerialName("ip_pin") val ipPin: String,
    /** Relative weight of this plane. */
    val weight: Double,
)
