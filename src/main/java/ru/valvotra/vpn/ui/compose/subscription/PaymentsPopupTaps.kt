package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/**
 * Перехватывает касания, ничего не делая по ним.
 */
internal suspend fun PointerInputScope.consumeTaps() {
    // The empty handler still consumes each tap, keeping it from elements behind.
    detectTapGestures(onTap = { })
}
