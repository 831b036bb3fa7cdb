package ru.valvotra.vpn.ui.compose.subscription

/** Which content the methods slot shows. */
internal enum class MethodsView { LOADING, FAILED, LANE, ADD, NONE }
