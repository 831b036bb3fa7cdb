package ru.valvotra.vpn.ui.compose.subscription

/**
 * Payment status as the list shows it.
 *
 * [OTHER] covers anything not otherwise named; it carries no word.
 */
enum class PayState(val word: String) {
    /**
     * OTHER's word is empty, so showing it yields blank text.
     */
    PAID("оплачено"), PENDING("в обработке"), FAILED("не прошло"), REFUND("возврат"), OTHER("")
}
