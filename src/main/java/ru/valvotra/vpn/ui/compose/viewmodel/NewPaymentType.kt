package ru.valvotra.vpn.ui.compose.viewmodel

/** Payment types the user can add a new method of. */
enum class NewPaymentType(val apiValue: String, val displayTitle: String) {
    /**
     * Match server strings against apiValue, not the constant name, because they differ: SBER_PAY
     * is "sberbank".
     */
    SBP("sbp", "СБП"),
    SBER_PAY("sberbank", "SberPay"),
    T_PAY("tinkoff_bank", "T-Pay"),
    CARD("bank_card", "Карта"),
    ;

    companion object {
        /**
         * The add-new picker's rows. [T_PAY] stays defined but is not offered here.
         */
        val offered: List<NewPaymentType> =
            entries.filter { it != T_PAY }
    }
}
