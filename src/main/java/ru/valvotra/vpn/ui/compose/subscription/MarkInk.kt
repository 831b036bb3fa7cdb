package ru.valvotra.vpn.ui.compose.subscription

/** Цвет марки: родной, белый или тёмный. */
enum class MarkInk { NATIVE, WHITE, DARK }
