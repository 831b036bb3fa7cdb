/*
 * Implements a function of a composer and an int, so it can be stored or passed wherever such a
 * function is expected; each call reruns profileSubscriptionCardRestart with the saved arguments.
 */
package ru.valvotra.vpn.ui.compose.screens

import androidx.compose.runtime.Composer
import ru.valvotra.vpn.data.model.PaymentMethodInfo
import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.data.model.UserInfo
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel

// Holds the subscription card's arguments and passes them on together with the composer.
class ProfileSubscriptionCardRestartLambda(
    val userInfo: UserInfo?,
    val subscriptionInfo: SubscriptionInfo?,
    val firstFlag: Boolean,
    val paymentMethod: PaymentMethodInfo?,
    val secondFlag: Boolean,
    val optionalValue: Int?,
    val controlViewModel: SubscriptionControlViewModel,
    val firstAction: () -> Unit,
    val secondAction: () -> Unit,
    val textAction: (String) -> Unit,
    val thirdAction: () -> Unit,
    val fourthAction: () -> Unit,
    val changedFlags: Int,
    val defaultFlags: Int,
) : (Composer, Int) -> Unit {

    /**
     * Arguments are positional: the nullable model fields, the two Boolean flags and the four ()
     * -> Unit actions must stay in parameter order, because swapping same-typed fields would still
     * compile.
     */
    override fun invoke(composer: Composer, flags: Int) {
        profileSubscriptionCardRestart(
            userInfo, subscriptionInfo, firstFlag, paymentMethod, secondFlag, optionalValue, controlViewModel,
            firstAction, secondAction, textAction, thirdAction, fourthAction, changedFlags, defaultFlags,
            composer, flags
        )
    }
}
