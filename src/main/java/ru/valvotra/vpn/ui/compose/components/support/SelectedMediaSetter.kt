/*
 * Writes the message the user picked into shared Compose state as the selected media.
 */
package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.runtime.MutableState
import ru.valvotra.vpn.data.model.SupportMessage

internal class SelectedMediaSetter(
    private val selectedMediaState: MutableState<SupportMessage?>,
) : Function1<SupportMessage, Unit> {
    override fun invoke(message: SupportMessage) {
        // This replaces any earlier selection, and readers of the state recompose.
        selectedMediaState.value = message
    }
}
