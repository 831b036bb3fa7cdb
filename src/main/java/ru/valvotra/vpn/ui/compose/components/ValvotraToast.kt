/*
 * Supplies a snackbar host that draws every message from the given state as a rounded dark bar
 * tinted with the brand accent.
 */
package ru.valvotra.vpn.ui.compose.components

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Snackbar
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import ru.valvotra.vpn.ui.compose.theme.brandAccent

/** Тёмная плашка-snackbar с бренд-акцентным текстом и действием. */
@Composable
fun ValvotraSnackbarHost(state: SnackbarHostState) {
    // Each message shown through the state is rendered by this lambda. The action label uses the
    // same accent colour as the message text.
    SnackbarHost(hostState = state) { data ->
        Snackbar(
            snackbarData = data,
            shape = RoundedCornerShape(20.dp),
            containerColor = Color(0xFF151A17),
            contentColor = brandAccent,
            actionColor = brandAccent,
        )
    }
}
