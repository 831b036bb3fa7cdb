/*
 * Acts as a function of a composer and an int flag value: its fields capture every argument of
 * profileScreenRestart except those two, and each call feeds the saved ones back alongside the
 * composer and flags it receives.
 */
package ru.valvotra.vpn.ui.compose.screens

import androidx.compose.runtime.Composer
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel

// Holds the profile screen's arguments and passes them on together with the composer.
class ProfileScreenRestartLambda(
    val vpnViewModel: VpnViewModel,
    val controlViewModel: SubscriptionControlViewModel,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val firstTextAction: (String) -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val secondTextAction: (String) -> Unit,
    val number: Int,
    val fifthAction: () -> Unit,
    val sixthAction: () -> Unit,
    val changedFlags: Int,
    val changedFlags1: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Unit {

    /**
     * Arguments go by position, so field order must match the parameter order; several fields
     * share the () -> Unit or Int types, and swapping two of them would still compile.
     */
    override fun invoke(composer: Composer, flags: Int) {
        profileScreenRestart(
            vpnViewModel, controlViewModel, firstAction, secondAction, firstTextAction, thirdAction, fourthAction,
            secondTextAction, number, fifthAction, sixthAction, changedFlags, changedFlags1, defaultFlags,
            composer, flags
        )
    }
}
