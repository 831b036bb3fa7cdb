package ru.valvotra.vpn.ui.compose.subscription

import java.util.Locale

/** Банк карты метода. Для `code` OTHER подпись чипа берётся из `name`. */
data class MethodBank(val code: BankCode, val name: String) {
    /**
     * Locale.ROOT keeps the chip text independent of the device language's case rules.
     */
    val cap: String
        get() = if (code == BankCode.OTHER) name.uppercase(Locale.ROOT) else code.cap
}
