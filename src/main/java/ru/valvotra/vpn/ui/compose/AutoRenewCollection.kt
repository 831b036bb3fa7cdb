/*
 * Runs autoRenewAgain whenever the lifecycle reaches STARTED, cancels it on stop, and suspends
 * until the lifecycle is destroyed.
 */
package ru.valvotra.vpn.ui.compose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

suspend fun collectAutoRenewWhileStarted(autoRenewLifecycle: LifecycleOwner, autoRenewSwitch: AutoRenewSwitch) {
    autoRenewLifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) { autoRenewAgain(autoRenewSwitch) }
}
