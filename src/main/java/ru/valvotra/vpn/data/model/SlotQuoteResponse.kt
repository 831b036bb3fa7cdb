/*
 * Holds a JSON quote of device counts, days and prices, decoded by kotlinx.serialization from
 * snake_case keys, with each field defaulting to zero or false when its key is absent.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both booleans decode through FlexBooleanSerializer, and supersede, lacking SerialName, reads the
 * key "supersede".
 */
@Serializable
data class SlotQuoteResponse(
    @SerialName("devices_now")  val devicesNow: Int = 0,
    @SerialName("devices_to")   val devicesTo: Int = 0,
    @SerialName("days_left")    val daysLeft: Int = 0,
    @SerialName("billed_days")  val billedDays: Int = 0,
    @SerialName("plan_days")    val planDays: Int = 0,
    @SerialName("price_now")    val priceNow: Int = 0,
    @SerialName("price_to")     val priceTo: Int = 0,
    @SerialName("amount_rub")   val amountRub: Int = 0,
    @SerialName("quick_pay")
    @Serializable(with = FlexBooleanSerializer::class)
    val quickPay: Boolean = false,
    @Serializable(with = FlexBooleanSerializer::class)
    val supersede: Boolean = false,
)
