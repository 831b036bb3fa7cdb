package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.ui.compose.viewmodel.SubscriptionControlViewModel

/**
 * Эффекты данных экрана профиля:
 * - однократно передаёт `startMethods` в [SubscriptionControlViewModel.acceptStartMethods],
 *   как только `startMethodsKnown` стал `true`;
 * - при каждом переходе жизненного цикла в `STARTED` вызывает `onRefreshMe`, если этого
 *   требует `control.onForeground()`.
 */
@Composable
internal fun ProfileDataEffects(
    control: SubscriptionControlViewModel,
    startMethods: StateFlow<List<PaymentMethod>?>,
    startMethodsKnown: StateFlow<Boolean>,
    onRefreshMe: () -> Unit,
) {
    // Keyed on control, so a new view model gets the list again; first() stops collecting after
    // one delivery, so later list changes are ignored.
    LaunchedEffect(control) {
        // Ждём, пока список методов станет известен, и публикуем первый такой список.
        kotlinx.coroutines.flow.combine(startMethodsKnown, startMethods) { known, methods ->
            if (known) methods else null
        }.filterNotNull().first().let { control.acceptStartMethods(it) }
    }
    val owner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    // `rememberUpdatedState` держит свежую лямбду без перезапуска эффекта.
    val refreshMe by rememberUpdatedState(onRefreshMe)
    // Restarts only when the owner or control changes; refreshMe is read fresh on each run.
    LaunchedEffect(owner, control) {
        // Runs the block on every entry to STARTED and cancels it on stop, so each return to
        // foreground asks control again.
        owner.lifecycle.repeatOnLifecycle(androidx.lifecycle.Lifecycle.State.STARTED) {
            // Обновление ME — только когда `control.onForeground()` этого требует.
            if (control.onForeground()) refreshMe()
        }
    }
}
