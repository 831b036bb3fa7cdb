package ru.valvotra.vpn.domain.perapp.catalog

import kotlinx.serialization.json.Json

/**
 * Сериализация каталога в строку JSON + проверка версии схемы.
 *
 * [decode] отбрасывает снимок с чужой [SCHEMA_VERSION] (null, без падения). `ignoreUnknownKeys` —
 * вперёд-совместимость по полям.
 */
object CatalogCodec {
    const val SCHEMA_VERSION = 1

    /**
     * Unknown keys from newer writers are skipped instead of failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun encode(s: CatalogSnapshot): String =
        json.encodeToString(CatalogSnapshot.serializer(), s)

    /** Распарсить кэш; null, если пусто/битый JSON/чужая schema. Не выбрасывает. */
    fun decode(raw: String?): CatalogSnapshot? = runCatching {
        // Null or blank input returns null before parsing. A snapshot with another schemaVersion
        // is treated like a missing cache.
        raw?.takeIf { it.isNotBlank() }
            ?.let { json.decodeFromString(CatalogSnapshot.serializer(), it) }
            ?.takeIf { it.schemaVersion == SCHEMA_VERSION }
    }.getOrNull()
}
