/*
 * Turns a country code into a known flag id by taking its leading letters, lowercased and
 * alias-resolved, and falls back to "auto".
 */
package ru.valvotra.vpn.ui.compose.island

/** Id флага по коду страны; неизвестный/пустой → "auto". */
internal fun flagIdOf(code: String?): String {
    if (code.isNullOrBlank()) return "auto"
    val letters = buildString {
        // Stops at the first non-letter, so "US-east" yields "us".
        for (ch in code) { if (ch.isLetter()) append(ch) else break }
    }.lowercase()
    val id = IslandEngine.FLAG_ALIASES[letters] ?: letters
    return id.takeIf { it in IslandEngine.FLAG_IDS } ?: "auto"
}
