/*
 * Serializable record of one server's code, load figure and recommended flag.
 */
package ru.valvotra.vpn.data.repository

import kotlinx.serialization.Serializable

@Serializable
data class SnapshotServer(val code: String, val load: Int, val recommended: Boolean)
