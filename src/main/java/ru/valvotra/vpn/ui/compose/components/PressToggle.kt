package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.gestures.PressGestureScope
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset

class PressToggle(
    private val onToggle: () -> Unit,
    private val isPressed: MutableState<Boolean>,
) {

    // Holds the pressed state until the gesture ends, then toggles regardless of release or cancel
    suspend operator fun invoke(scope: PressGestureScope, offset: Offset) {
        isPressed.value = true
        scope.tryAwaitRelease()
        // Reset before calling onToggle, so the pressed look is cleared even if the callback
        // throws.
        isPressed.value = false
        onToggle()
    }
}
