package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** clientId Метрики для сервера. */
@Serializable
data class MetrikaRequest(@SerialName("client_id") val clientId: String)
