/*
 * Serializable catalog record; CatalogReducer matches, replaces and removes entries by pkg.
 */
package ru.valvotra.vpn.domain.perapp.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CatalogEntry(
    val pkg: String,
    val label: String,
    val versionCode: Long,
    val iconRef: String?,
)
