package ru.valvotra.vpn.domain.perapp.catalog

/**
 * Storage for the catalog manifest and its icon files.
 */
interface CatalogStore {
    /**
     * Both reads are nullable, so callers must handle an absent manifest or icon.
     */
    fun readManifest(): String?
    fun writeManifestAtomic(json: String)

    fun readIcon(name: String): ByteArray?
    fun writeIcon(name: String, bytes: ByteArray)
    fun deleteIcon(name: String)
    /** Names only. */
    fun listIconNames(): Set<String>

    fun clear()
}
