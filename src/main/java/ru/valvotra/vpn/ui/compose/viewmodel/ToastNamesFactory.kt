/*
 * Builds ToastNames from the text fields and the tap flag, reducing the optional waitedOut string
 * to whether it is present.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

class ToastNamesFactory {
    /**
     * For example, waitedOut = null gives false, while any non-null string gives true.
     */
    fun build(
        dialing: String,
        waiting: String,
        rotatingTo: String,
        tapped: Boolean,
        waitedOut: String?,
    ) = ToastNames(
        dialing = dialing,
        waiting = waiting,
        rotatingTo = rotatingTo,
        tapped = tapped,
        waitedOut = waitedOut != null,
    )
}
