package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * The origin of a foreground read: [START] when the app starts, [RETURN] when the user brings
 * the app back.
 */
enum class LiveMeRefresh {
    START,
    RETURN,
}
