package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.SlotQuoteResponse

/** Подгрузка цены слота. Failed — ошибка с сообщением. */
sealed interface QuoteState {
    data object Loading : QuoteState
    data class Loaded(val quote: SlotQuoteResponse) : QuoteState
    /**
     * Failed carries only a display message, not the exception itself.
     */
    data class Failed(val message: String) : QuoteState
}
