/*
 * Turns a free-form issuer name into a BankBrand for display. resolve returns the fixed default
 * for null or blank input. Otherwise it returns the first listed brand that matches by Cyrillic
 * name or Latin keyword. If none matches, it builds a brand from the input text and uses the
 * default colors.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.Color

object BankBranding {
    /**
     * Order matters: resolve scans this list from front to back and returns the first match.
     */
    private val brands = listOf(
        BankBrand("Т-Банк",       "T", listOf(Color(0xFFFFE100), Color(0xFFFFB800))),
        BankBrand("Сбербанк",     "С", listOf(Color(0xFF21A038), Color(0xFF1D8F34))),
        BankBrand("Альфа-Банк",   "А", listOf(Color(0xFFEF3124), Color(0xFFCC2A1F)), Color.White),
        BankBrand("ВТБ",          "В", listOf(Color(0xFF009FDF), Color(0xFF0066B3)), Color.White),
        BankBrand("Райффайзен",   "Р", listOf(Color(0xFFFFE600), Color(0xFFFFC800))),
        BankBrand("Газпромбанк",  "Г", listOf(Color(0xFF003DA5), Color(0xFF002D7A)), Color.White),
        BankBrand("Росбанк",      "Р", listOf(Color(0xFFE30613), Color(0xFFC1050F)), Color.White),
        BankBrand("Открытие",     "О", listOf(Color(0xFF00AEEF), Color(0xFF0090CC)), Color.White),
        BankBrand("Совкомбанк",   "С", listOf(Color(0xFFFDB913), Color(0xFFE5A600))),
        BankBrand("Почта Банк",   "П", listOf(Color(0xFF1B3D6D), Color(0xFF152E52)), Color.White),
    )

    private val defaultBrand = BankBrand(
        displayName = "Банк",
        letter = "?",
        gradient = listOf(Color(0xFF52525B), Color(0xFF3F3F46)),
        textColor = Color.White,
    )

    fun resolve(issuerName: String?): BankBrand {
        // Returning here also means the fallback's first() always has a character to read.
        if (issuerName.isNullOrBlank()) return defaultBrand
        val lower = issuerName.lowercase()
        // A brand matches if the input contains its lowercased display name, or if the first Latin
        // keyword branch that hits names this brand. Example: "Sberbank Online" fails for Т-Банк,
        // then matches Сбербанк.
        return brands.firstOrNull { brand ->
            val name = brand.displayName.lowercase()
            lower.contains(name) || when {
                // Only the first true branch counts, so input containing both tinkoff and sber
                // resolves to Т-Банк.
                lower.contains("tinkoff") || lower.contains("t-bank") -> brand.displayName == "Т-Банк"
                lower.contains("sber")   -> brand.displayName == "Сбербанк"
                lower.contains("alfa") || lower.contains("alpha") -> brand.displayName == "Альфа-Банк"
                lower.contains("vtb")    -> brand.displayName == "ВТБ"
                lower.contains("raiffeis") -> brand.displayName == "Райффайзен"
                lower.contains("gazprom") -> brand.displayName == "Газпромбанк"
                lower.contains("rosbank")  -> brand.displayName == "Росбанк"
                lower.contains("otkritie") || lower.contains("open") -> brand.displayName == "Открытие"
                lower.contains("sovcom")  -> brand.displayName == "Совкомбанк"
                lower.contains("post")   || lower.contains("pochta") -> brand.displayName == "Почта Банк"
                else -> false
            }
        } ?: BankBrand(
            displayName = issuerName.take(20),
            letter = issuerName.first().uppercase(),
            gradient = defaultBrand.gradient,
            textColor = defaultBrand.textColor,
        )
    }
}
