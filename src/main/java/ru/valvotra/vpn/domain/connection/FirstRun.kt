package ru.valvotra.vpn.domain.connection

import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import kotlin.ranges.coerceIn

/**
 * Повтор попытки до первого успеха с паузой между попытками.
 * Пауза доживается только при включённом экране ([onScreen]);
 * смена сети ([networkChanged]) прерывает её сразу.
 */
object FirstRun {

    const val PAUSE_STEP_MS = 3_000L
    const val MAX_PAUSE_MS = 30_000L

    /** Пауза растёт с кол-ом подряд отказов и упирается в потолок. */
    fun pauseMs(failures: Int): Long =
        (failures * PAUSE_STEP_MS).coerceIn(PAUSE_STEP_MS, MAX_PAUSE_MS)

    /** Вызывает [attempt], пока она не вернёт `true`; исключение считается отказом. */
    suspend fun run(
        online: () -> Boolean,
        attempt: suspend () -> Boolean,
        onScreen: StateFlow<Boolean> = MutableStateFlow(true),
        networkChanged: Flow<Unit> = emptyFlow(),
    ) {
        var failures = 0
        while (true) {
            val ok = try {
                attempt()
            } catch (e: CancellationException) {
                // Rethrown so that cancellation stops the loop instead of counting as a failed
                // attempt.
                throw e
            } catch (e: Exception) {
                false
            }
            if (ok) return
            // The count is not reduced while offline, so the first failure after coming online can
            // jump straight to a long pause.
            failures++
            // Без сети пауза не растёт.
            val pause = if (online()) pauseMs(failures) else PAUSE_STEP_MS
            nextTurn(pause, onScreen, networkChanged)
        }
    }

    /** Ждёт конца паузы при включённом экране либо смены сети — что наступит раньше. */
    suspend fun nextTurn(pauseMs: Long, onScreen: StateFlow<Boolean>, networkChanged: Flow<Unit>) {
        val paused = flow {
            delay(pauseMs)
            // The delay runs even with the screen off; after it, the turn waits until the screen
            // is on.
            onScreen.first { it }
            emit(Unit)
        }
        // With an empty networkChanged, the timer is the only way out.
        merge(paused, networkChanged).first()
    }
}
