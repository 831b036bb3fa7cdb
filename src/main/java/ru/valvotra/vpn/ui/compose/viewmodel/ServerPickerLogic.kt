package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Чистые функции, без Android.
 */
object ServerPickerLogic {

    const val RECENT_LIMIT = 5

    /**
     * Обновить список недавних: новый код — в голову, прежнее его вхождение убирается,
     * всего `limit`. Пустой код игнорируется.
     */
    fun pushRecent(current: List<String>, code: String, limit: Int = RECENT_LIMIT): List<String> {
        // Whitespace-only codes count as blank too; current is returned as is.
        if (code.isBlank()) return current
        val next = buildList {
            add(code)
            current.forEach { if (it != code) add(it) }
        }
        // Example with limit 5: [a,b,c,d,e] plus f gives [f,a,b,c,d], and plus c gives
        // [c,a,b,d,e]. The sublist is copied so the result does not stay a view of next.
        return if (next.size <= limit) next else next.subList(0, limit).toList()
    }

    /**
     * Какие сервера показывать под текущим фильтром.
     *
     * - [ServerFilter.ALL] — всё, как есть.
     * - [ServerFilter.FAVORITES] — только звёзды; может быть пусто.
     * - [ServerFilter.RECENT] — в порядке recents; recent-код, которого больше нет
     *   в каталоге, молча пропускается.
     */
    fun visibleServers(
        servers: List<ServerInfo>,
        filter: ServerFilter,
        favorites: Set<String>,
        recents: List<String>,
    ): List<ServerInfo> = when (filter) {
        ServerFilter.ALL -> servers
        // Catalog order is kept, not favorite order.
        ServerFilter.FAVORITES -> servers.filter { it.code in favorites }
        ServerFilter.RECENT -> {
            // For a duplicate code, associateBy keeps the last server.
            val byCode = servers.associateBy { it.code }
            recents.mapNotNull { byCode[it] }
        }
    }

    /**
     * Видимые под фильтром сервера, сгруппированные по странам.
     */
    fun groups(
        servers: List<ServerInfo>,
        filter: ServerFilter,
        favorites: Set<String>,
        recents: List<String>,
    ): List<CountryGroup> = ServerGrouping.groupByCountry(visibleServers(servers, filter, favorites, recents))
}
