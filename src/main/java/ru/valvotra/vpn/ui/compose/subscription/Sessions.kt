package ru.valvotra.vpn.ui.compose.subscription

// Состояние сессии: отметки load, флаг открытия и счётчик.
internal class Sessions {
    /**
     * Null means no load recorded yet, which is distinct from 0.
     */
    var seenLoad: Int? = null
    var staleLoad: Int? = null
    var open = false
    var n = 0
}
