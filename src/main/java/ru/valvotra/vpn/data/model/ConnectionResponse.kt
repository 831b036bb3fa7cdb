package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field has a default, so a response missing any key still decodes; an absent auto_renew
 * reads as false.
 */
@Serializable
data class ConnectionResponse(
    val uuid: String? = null,
    @SerialName("vless_link") val vlessLink: String? = null,
    val qr: String? = null,
    // Инструкции по настройке клиентов: ключ — клиент, значение — текст
    // инструкции. Поле может отсутствовать в ответе.
    val instructions: Map<String, String>? = null,
    @Serializable(with = FlexBooleanSerializer::class)
    @SerialName("auto_renew") val autoRenew: Boolean = false
)
