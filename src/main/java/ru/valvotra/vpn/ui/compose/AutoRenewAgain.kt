package ru.valvotra.vpn.ui.compose

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Ещё раз запускает переключение автопродления в корутине.
 */
internal fun CoroutineScope.autoRenewAgain(autoRenewSwitch: AutoRenewSwitch) {
    // Returns at once; again() runs in the receiver scope and stops if that scope is cancelled.
    launch { autoRenewSwitch.again() }
}
