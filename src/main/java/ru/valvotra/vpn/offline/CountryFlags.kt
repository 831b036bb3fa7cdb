package ru.valvotra.vpn.offline

import java.util.Locale

/**
 * Regional-indicator emoji table and country names for server codes.
 *
 * Two flavours of lookup:
 *  - exact country code such as "NL-10";
 *  - free-text label, matched by country code on a word boundary
 *    (e.g. "Netherlands NL-10" → 🇳🇱).
 */
internal object CountryFlags {

    /**
     * "USA" is its own key because prefix() only cuts at a hyphen, so a bare "USA" code stays
     * whole.
     */
    private val FLAG: Map<String, String> = mapOf(
        "NL" to "🇳🇱",
        "DE" to "🇩🇪",
        "MD" to "🇲🇩",
        "LV" to "🇱🇻",
        "EE" to "🇪🇪",
        "AT" to "🇦🇹",
        "US" to "🇺🇸",
        "USA" to "🇺🇸",
    )

    private val NAME: Map<String, String> = mapOf(
        "NL" to "Netherlands",
        "DE" to "Germany",
        "MD" to "Moldova",
        "LV" to "Latvia",
        "EE" to "Estonia",
        "AT" to "Austria",
        "US" to "USA",
        "USA" to "USA",
    )

    private const val UNKNOWN_FLAG = "🏳️"

    /** "NL-10" → strip the node-index and uppercase before lookup. */
    private fun prefix(code: String): String = code.substringBefore('-').uppercase()

    fun flagFor(code: String): String = FLAG[prefix(code)] ?: UNKNOWN_FLAG

    /**
     * Unknown codes give an empty name, not null.
     */
    fun countryFor(code: String): String = NAME[prefix(code)].orEmpty()

    /**
     * Derives a flag from a free-text label.
     */
    fun flagForLabel(label: String): String {
        val normalized = label.uppercase()
        // Entries are tried in table order, so a label naming several countries takes the first
        // one listed here: "DE or NL" gives 🇳🇱.
        return FLAG.entries.firstOrNull { (code, _) ->
            // word-boundary match OR the explicit "NL-" style prefix.
            Regex("""\b${Regex.escape(code)}\b|\b${Regex.escape(code)}-\d""").containsMatchIn(normalized)
        }?.value ?: UNKNOWN_FLAG
    }
}
