package ru.valvotra.vpn.ui.compose.subscription

/** Банк карты: [cap] — подпись прописными, [title] — название; у OTHER обе пустые. */
enum class BankCode(val cap: String, val title: String) {
    SBER("СБЕР", "Сбер"),
    TBANK("Т-БАНК", "Т-Банк"),
    VTB("ВТБ", "ВТБ"),
    ALFA("АЛЬФА-БАНК", "Альфа-Банк"),
    /**
     * OTHER has an empty cap and title, so it carries no visible bank label.
     */
    OTHER("", "");
}
