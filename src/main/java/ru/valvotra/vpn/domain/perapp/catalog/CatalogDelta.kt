package ru.valvotra.vpn.domain.perapp.catalog

/**
 * Дельта между закэшированным снимком и фактически установленными пакетами: что добавилось,
 * что исчезло, у чего сменилась версия.
 */
data class CatalogDelta(
    val added: List<String>,
    val removed: List<String>,
    val versionChanged: List<String>,
)
