/*
 * Holds a decoded promo payload; absent keys give zero days and no message.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

@Serializable
data class PromoInfo(
    val days: Int = 0,
    val message: String? = null
)
