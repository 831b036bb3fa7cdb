package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.PaymentMethod

sealed interface MethodsState {
    data object Loading : MethodsState
    /**
     * load defaults to 0, so only an explicit -1 marks the cached tier.
     */
    data class Loaded(
        val methods: List<PaymentMethod>,
        val refreshing: Boolean = false,
        val load: Int = 0,
    ) : MethodsState {
        /**
         * Degraded tier ([load] = -1). Marked at creation instead of read
         * off `methods`.
         */
        val fromCache: Boolean get() = load == -1
    }
    data class Failed(val message: String) : MethodsState
}
