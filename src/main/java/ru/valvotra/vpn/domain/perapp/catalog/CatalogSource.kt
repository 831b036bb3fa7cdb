package ru.valvotra.vpn.domain.perapp.catalog

/**
 * Source of catalog data.
 */
interface CatalogSource {
    /** Installed packages paired with their versionCode. */
    fun enumerateInstalled(): Map<String, Long>

    /**
     * Resolve the catalog entry for [pkg].
     */
    fun buildEntry(pkg: String): CatalogEntry?
}
