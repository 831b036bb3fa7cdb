package ru.valvotra.vpn.domain.perapp.catalog

/**
 * Build-time настройки каталога.
 */
object CatalogConfig {
    /** Кэшировать имя/иконку/версию всех установленных launcher-приложений. */
    const val CATALOG_CACHE_ENABLED = true

}
