package ru.valvotra.vpn.ui.compose.subscription

/** Which content the methods slot shows. */
private enum class MethodsView { LOADING, FAILED, LANE, ADD, NONE }
