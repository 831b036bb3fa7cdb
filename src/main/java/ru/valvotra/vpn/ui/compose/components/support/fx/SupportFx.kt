/*
 * Holds one app-wide flag in Compose snapshot state, so composables that read it recompose when it
 * changes.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Глобальный флаг активности эффектов поддержки. */
internal object SupportFx {
    /**
     * Defaults to false at startup.
     */
    var active: Boolean by mutableStateOf(false)
}
