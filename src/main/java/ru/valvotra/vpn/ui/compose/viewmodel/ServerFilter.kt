package ru.valvotra.vpn.ui.compose.viewmodel

/** Фильтр списка серверов. */
enum class ServerFilter { ALL, FAVORITES, RECENT }
