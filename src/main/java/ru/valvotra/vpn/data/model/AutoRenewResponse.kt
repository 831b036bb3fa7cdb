package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Ответ с состоянием автопродления. Поле в JSON называется `auto_renew`
 * и разбирается через FlexBooleanSerializer.
 */
@Serializable
data class AutoRenewResponse(
    @SerialName("auto_renew")
    @Serializable(with = FlexBooleanSerializer::class)
    val autoRenew: Boolean = false,
)
