package ru.valvotra.vpn.domain.perapp.catalog

/**
 * Чистый дифф закэшированного снимка против фактических установленных пакетов. Без Android-зависимостей —
 * юнит-тестируемо на JVM.
 */
object CatalogDiff {

    fun diff(cached: CatalogSnapshot, installed: Map<String, Long>): CatalogDelta {
        val byPackage = cached.byPackage
        val added = installed.keys.filterNot { it in byPackage }
        val removed = byPackage.keys.filterNot { it in installed }
        // Only packages present on both sides with differing codes count. For example, cached
        // {a:1} and installed {a:2, b:1} give added [b] and versionChanged [a].
        val versionChanged = installed.entries
            .filter { (pkg, vc) -> byPackage[pkg]?.versionCode?.let { it != vc } == true }
            .map { it.key }
        return CatalogDelta(added, removed, versionChanged)
    }
}
