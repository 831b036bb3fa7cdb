package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.Serializable

/** Запись обхода: флаг включения, область и списки добавляемых и удаляемых элементов. */
@Serializable
data class RuBypassEntry(
    val enabled: Boolean,
    val scope: String,
    val add: List<String> = emptyList(),
    val remove: List<String> = emptyList(),
)
