package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** Consumes taps on the sheet body without acting on them. */
internal suspend fun PointerInputScope.awaitTapDismiss() {
    // The empty handler still consumes each tap, so it never reaches layers beneath.
    detectTapGestures(onTap = { })
}
