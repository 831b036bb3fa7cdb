package ru.valvotra.vpn.data.model

import kotlinx.serialization.Serializable

/** Ответ на вход устройства: JWT или null, если сервер его не выдал. */
@Serializable
data class DeviceAuthResponse(val token: String? = null)
