package ru.valvotra.vpn.ui.compose.viewmodel

/** Быстрое состояние слота: забанен / выключен / отказано. */
data class SlotQuick(
    val banned: Boolean = false,
    val off: Boolean = false,
    val refused: Set<Int> = emptySet(),
)
