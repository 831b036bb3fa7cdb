package ru.valvotra.vpn.ui.compose

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive
import ru.valvotra.vpn.ui.compose.viewmodel.AppUiState

// Триггер TrialExpiredSheet: пользователь залогинен, триал истёк (нет активной подписки), и
// в текущей сессии ещё не показывали. Флаг trialExpiredShown не даёт открыть шторку повторно.
fun checkTrialExpired(unpromptedAllowed: Boolean, trialExpiredShown: MutableState<Boolean>, appStateForTrial: State<AppUiState>, showTrialExpired: MutableState<Boolean>) {
    // The flag is set together with the sheet, so any later call is a no-op while
    // trialExpiredShown stays true.
    if (!trialExpiredShown.value && unpromptedAllowed
        && appStateForTrial.value.user != null
        && !isSubscriptionEffectivelyActive(appStateForTrial.value.subscription)
    ) {
        showTrialExpired.value = true
        trialExpiredShown.value = true
    }
}
