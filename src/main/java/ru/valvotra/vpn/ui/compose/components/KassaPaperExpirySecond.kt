package ru.valvotra.vpn.ui.compose.components

import androidx.compose.runtime.Composable

/** Receipt value showing the expiry. */
internal fun KassaPaperExpirySecond(expires: Expires, scene: KassaScene): @Composable () -> Unit = {
    ExpiryValue(expires = expires, compact = scene.still)
}
