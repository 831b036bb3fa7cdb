package ru.valvotra.vpn.ui.compose.components

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class SuccessWindowState {
    /**
     * null means closed. swap compares with ==, so an equal data copy counts as the expected one.
     */
    var data: SuccessModalData? by mutableStateOf(null)
        private set
    val visible: Boolean get() = data != null

    /** Поколение показа: растёт при каждом открытии закрытого окна; смена данных
     *  в уже открытом окне его не меняет. */
    var showId by mutableIntStateOf(0)
        private set

    /** Показать, если модалка закрыта; если уже открыта — заменить данные без нового поколения показа. */
    fun celebrate(next: SuccessModalData) {
        // Only closed-to-open raises it: celebrate, celebrate, dismiss, celebrate gives showId 2.
        if (data == null) showId += 1
        data = next
    }

    /** Заменить данные, только если сейчас показаны [expected]. false — окно закрыто или
     *  показывает другие данные. */
    fun swap(expected: SuccessModalData, next: SuccessModalData): Boolean =
        if (data == expected) { data = next; true } else false

    /**
     * showId is kept, so the next open gets a higher generation.
     */
    fun dismiss() {
        data = null
    }
}
