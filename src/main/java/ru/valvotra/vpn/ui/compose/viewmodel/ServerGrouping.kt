package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Чистые функции, без Android.
 */
object ServerGrouping {

    /** Сервера по стране, порядок стран — по первому вхождению. */
    fun groupByCountry(servers: List<ServerInfo>): List<CountryGroup> {
        // LinkedHashMap keeps countries in first-seen order; a plain HashMap would reorder them.
        val byCountry = LinkedHashMap<String, MutableList<ServerInfo>>()
        for (s in servers) byCountry.getOrPut(s.country) { mutableListOf() } += s
        return byCountry.map { (country, list) ->
            CountryGroup(country, list.firstOrNull()?.countryFlag.orEmpty(), list.toList())
        }
    }

    /** «N сервер(ов)» с правильным русским склонением. */
    fun serversLabel(count: Int): String = "$count ${serverWord(count)}"

    private fun serverWord(n: Int): String = when {
        // Checked before the last-digit rules: 11–14 end in 1–4 but take "серверов"; e.g. 111 →
        // серверов, 21 → сервер, 23 → сервера.
        n % 100 in 11..14 -> "серверов"
        n % 10 == 1 -> "сервер"
        n % 10 in 2..4 -> "сервера"
        else -> "серверов"
    }
}
