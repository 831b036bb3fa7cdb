/*
 * Spreads a ToastStates and a ToastNames into the named arguments of ConnectionToast.stageOf and
 * returns its result, so callers assemble both groups with the two factories before resolving a
 * stage.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.ui.compose.components.ConnectionToast

class ToastStageResolver {
    fun resolve(
        states: ToastStates,
        names: ToastNames,
    ) = ConnectionToast.stageOf(
        state = states.state,
        traffic = states.traffic,
        switching = states.switching,
        dialing = names.dialing,
        waiting = names.waiting,
        rotatingTo = names.rotatingTo,
        stopping = states.stopping,
        tapped = names.tapped,
        waitedOut = names.waitedOut,
    )
}
