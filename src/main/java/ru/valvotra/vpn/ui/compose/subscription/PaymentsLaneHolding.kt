/*
 * Tracks whether a card is held: only a Press that lasts 90 ms without another press event sets
 * holding to true.
 */
package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.collectLatest

/**
 * Каждое событие нажатия сбрасывает удержание; если нажатие длится 90 мс, карточка считается удерживаемой.
 */
internal suspend fun collectHolding(
    interactions: Flow<Interaction>,
    holding: MutableState<Boolean>,
) {
    // collectLatest cancels the pending delay on the next Release or Cancel, so a release at 50 ms
    // leaves holding false.
    LaneCardFilterFlow(interactions).collectLatest { interaction ->
        holding.value = false
        if (interaction is PressInteraction.Press) {
            delay(90L)
            holding.value = true
        }
    }
}
