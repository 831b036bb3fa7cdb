package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import kotlinx.coroutines.flow.first

// Кадры запрашиваются только пока needsFrames() возвращает true; иначе корутина
// ждёт через snapshotFlow. Лямбды читаются через rememberUpdatedState — реакция
// на данные без пересоздания корутины. MAX_DT — потолок шага, чтобы долгая пауза
// между кадрами не порождала скачок симуляции.
const val MAX_DT = 0.05

@Composable
internal fun FrameClock(needsFrames: () -> Boolean, onFrame: (Double) -> Unit) {
    val owner = LocalLifecycleOwner.current
    val needs by rememberUpdatedState(needsFrames)
    val frame by rememberUpdatedState(onFrame)
    LaunchedEffect(owner) {
        // Below STARTED the loop is cancelled. On restart last begins at -1 again, so the first dt
        // is 0.
        owner.repeatOnLifecycle(Lifecycle.State.STARTED) {
            var last = -1L
            while (true) {
                if (!needs()) {
                    // Forget the old timestamp, so the first frame after idling steps by 0 rather
                    // than by the whole idle gap.
                    last = -1
                    // Suspends without requesting frames until needs() becomes true.
                    snapshotFlow { needs() }.first { it }
                }
                withFrameNanos {
                    // A 0.2 s gap gives dt 0.05. A non-increasing timestamp gives 0.
                    val dt = if (last < 0) 0.0 else ((it - last) / 1e9).coerceIn(0.0, MAX_DT)
                    last = it
                    frame(dt)
                }
            }
        }
    }
}
