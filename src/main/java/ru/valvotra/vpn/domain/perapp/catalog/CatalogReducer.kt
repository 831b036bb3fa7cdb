package ru.valvotra.vpn.domain.perapp.catalog

/**
 * Pure-function reducer for installed-app catalog changes, applied on top of a [CatalogSnapshot].
 */
object CatalogReducer {

    /** Replaces the entry with the same package, or appends it if none exists. */
    fun applyUpserted(s: CatalogSnapshot, entry: CatalogEntry): CatalogSnapshot {
        var replaced = false
        val newEntries = ArrayList<CatalogEntry>(s.entries.size + 1)
        for (e in s.entries) {
            // Every matching entry is replaced in place, keeping list order; duplicates all become
            // the new entry.
            if (e.pkg == entry.pkg) {
                newEntries.add(entry)
                replaced = true
            } else {
                newEntries.add(e)
            }
        }
        // Appends at the end only when no entry had this package.
        if (!replaced) newEntries.add(entry)
        return s.copy(entries = newEntries)
    }

    /** Drops every entry for the given package. */
    fun applyRemoved(s: CatalogSnapshot, pkg: String): CatalogSnapshot =
        s.copy(entries = s.entries.filter { it.pkg != pkg })
}
