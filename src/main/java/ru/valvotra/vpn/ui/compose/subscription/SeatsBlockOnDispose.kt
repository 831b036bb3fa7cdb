package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.runtime.DisposableEffectResult

/** Снимает показанную подсказку отвязки, когда блок уходит из композиции. */
class SeatsBlockOnDispose(private val host: SeatsUnlinkHostState) : DisposableEffectResult {
    /**
     * Clears the prompt so it does not outlive the block.
     */
    override fun dispose() { host.spec = null }
}
