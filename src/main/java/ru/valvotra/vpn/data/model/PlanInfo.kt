/*
 * Holds one plan's pricing as decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped to fields.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so absent keys decode as null, zero or empty.
 */
@Serializable
data class PlanInfo(
    val id: String = "",
    val plan: String? = null,
    @SerialName("price_rub") val priceRub: Int? = null,
    val price: Int? = null,
    @SerialName("discount_percent") val discountPercent: Int = 0,
    @SerialName("discounted_price") val discountedPrice: Int? = null,
    @SerialName("discount_valid_until") val discountValidUntil: String? = null,
)
