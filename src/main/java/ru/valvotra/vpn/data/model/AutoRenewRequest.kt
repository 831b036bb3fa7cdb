package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

/** Запрос на включение или выключение автопродления. */
@Serializable
data class AutoRenewRequest(
    val enabled: Boolean,
)
