package ru.valvotra.vpn.ui.compose.viewmodel

import android.util.Log
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Находится ли процесс на экране. Наблюдатель создаётся один раз на процесс, при первом чтении.
 */
internal object ProcessScreen {
    /**
     * Lazy, so ProcessLifecycleOwner is touched only on first read, and every later reader shares
     * this one flow and observer.
     */
    val onScreen by lazy { watch() }

    /**
     * Следим именно за ProcessLifecycleOwner — это граница ПРОЦЕССА, а не активити.
     *
     * При любом сомнении — считаем, что на экране.
     */
    private fun watch(): StateFlow<Boolean> {
        // Starts true so that a failed lifecycle lookup below leaves the process treated as on
        // screen.
        val flow = MutableStateFlow(true)
        try {
            val lifecycle = ProcessLifecycleOwner.get().lifecycle
            // Начальный кадр берём из lifecycle СРАЗУ, а не ждём первого onStart:
            // до наблюдателя процесс мог уже уйти в фон.
            flow.value = lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)
            // addObserver replays events up to the current state, so when the process is already
            // started, onStart fires at once and writes the same true.
            lifecycle.addObserver(object : DefaultLifecycleObserver {
                override fun onStart(owner: LifecycleOwner) {
                    flow.value = true
                }

                override fun onStop(owner: LifecycleOwner) {
                    flow.value = false
                }
            })
        } catch (e: Exception) {
            // Lifecycle не поднялся — остаёмся на "true".
            Log.w("ProcessScreen", "the process lifecycle not watched: ${e.javaClass.simpleName}")
        }
        return flow.asStateFlow()
    }
}
