package ru.valvotra.vpn.offline

import kotlinx.serialization.Serializable

/**
 * Last-known concrete server for the offline path: its code (if known),
 * flag and label.
 */
@Serializable
data class LastConcreteServer(
    val code: String?,
    val flag: String,
    val label: String,
)
