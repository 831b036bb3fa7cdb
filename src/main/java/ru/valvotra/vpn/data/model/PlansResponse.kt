/*
 * Holds a decoded plans payload; every field has a default, so absent keys still decode.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * devicesMax is read from the devices_max key.
 */
@Serializable
data class PlansResponse(
    val plans: List<PlanInfo>? = null,
    @Serializable(with = FlexBooleanSerializer::class)
    val supersede: Boolean = false,
    @Serializable(with = DevicesMaxSerializer::class)
    @SerialName("devices_max")
    val devicesMax: Int? = null
)
