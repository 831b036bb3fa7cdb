package ru.valvotra.vpn.ui.compose.subscription

/**
 * What the bank-caption control says: a [name] and an optional [tail].
 *
 * Carries text only.
 */
data class PayCaption(val name: String, val tail: String? = null) {
    /**
     * NEW_TAIL begins with a space so it can follow name directly.
     */
    companion object {
        /** Tail for a payment with a new card. */
        const val NEW_TAIL = " — через банк, сохранится"
    }
}
