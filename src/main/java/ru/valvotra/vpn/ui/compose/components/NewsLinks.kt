package ru.valvotra.vpn.ui.compose.components

import kotlin.ranges.IntRange

/**
 * Распознаёт в тексте новости ссылки (http(s)://, tg://, t.me/...) и отдаёт
 * их позиции в тексте вместе с адресом для открытия.
 */
object NewsLinks {

    /**
     * Ссылки вида http(s)://, tg:// и голый t.me/ (без схемы). Голый t.me
     * дополняется до https://, tg:// и http(s):// остаются как есть.
     */
    private val LINK = Regex(
        "(?i)(?<![\\w/@.])(?:(?:https?|tg)://|t\\.me/)[^\\s<>\"'«»)\\]]+"
    )

    // Знаки пунктуации в конце совпадения не входят в ссылку.
    private const val TRAILING = ".,!?;:…"

    fun find(text: String): List<Pair<IntRange, String>> =
        LINK.findAll(text).mapNotNull { m ->
            val cleaned = m.value.trimEnd { it in TRAILING }
            if (cleaned.isEmpty()) return@mapNotNull null
            val url = if (cleaned.startsWith("t.me/", ignoreCase = true)) "https://$cleaned" else cleaned
            val scheme = url.substringBefore("://").lowercase()
            if (scheme !in setOf("http", "https", "tg") || url.length <= scheme.length + 3)
                return@mapNotNull null
            val range = m.range.first until m.range.first + cleaned.length
            range to url
        }.toList()
}
