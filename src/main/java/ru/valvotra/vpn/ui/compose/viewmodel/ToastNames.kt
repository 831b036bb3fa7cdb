package ru.valvotra.vpn.ui.compose.viewmodel

/** Имена серверов для тоста о подключении. */
data class ToastNames(
    val waiting: String?,
    val dialing: String?,
    val rotatingTo: String?,
    val tapped: Boolean,
    val waitedOut: Boolean,
)
