/*
 * Serializable catalog entry list with a schema version and an empty constant.
 */
package ru.valvotra.vpn.domain.perapp.catalog

import kotlinx.serialization.Serializable

@Serializable
data class CatalogSnapshot(
    val entries: List<CatalogEntry>,
    val schemaVersion: Int = 1,
) {
    /**
     * Rebuilt on each access; duplicate packages keep the last entry.
     */
    val byPackage: Map<String, CatalogEntry>
        get() = entries.associateBy { it.pkg }

    companion object {
        val EMPTY = CatalogSnapshot(entries = emptyList())
    }
}
