/*
 * Identifies the focused card as either a saved method by id or a new payment type.
 */
package ru.valvotra.vpn.ui.compose.subscription

import ru.valvotra.vpn.ui.compose.viewmodel.NewPaymentType

/** Фокус на карточке: сохранённый способ либо «новый» тип. */
internal sealed interface LaneChoice {
    /**
     * The new: and saved: prefixes keep the two kinds distinct as string keys.
     */
    val key: String

    data class New(val type: NewPaymentType) : LaneChoice {
        override val key: String
            get() = "new:${type.apiValue}"
    }

    data class Saved(val id: Int) : LaneChoice {
        override val key: String
            get() = "saved:$id"
    }
}
