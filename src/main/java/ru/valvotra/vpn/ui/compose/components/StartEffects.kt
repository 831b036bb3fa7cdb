package ru.valvotra.vpn.ui.compose.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.runtime.withFrameNanos

// Ступени запуска эффектов: каждая следующая включается на кадр позже.
object StartEffects {
    const val NONE = 0
    const val BUTTON = 1
    const val CARD = 2
    const val EIMI = 3
    /**
     * ALL equals EIMI, the last step.
     */
    const val ALL = 3
}

// Без провайдера все ступени включены сразу.
private val AllAtOnce: State<Int> = mutableIntStateOf(StartEffects.ALL)

val LocalStartEffects = staticCompositionLocalOf<State<Int>> { AllAtOnce }

// Фаза растёт на одну ступень за кадр, начиная со следующего кадра, пока не дойдёт до EIMI.
@Composable
fun rememberStartEffects(): State<Int> {
    val phase = remember { mutableIntStateOf(StartEffects.NONE) }
    // phase is remembered, so the key never changes and the loop runs once per entry into
    // composition.
    LaunchedEffect(phase) {
        // Skip one frame so the first frame shows NONE.
        withFrameNanos { }
        // Phase then reaches BUTTON, CARD and EIMI on the next three frames.
        while (phase.intValue < StartEffects.EIMI) {
            withFrameNanos { phase.intValue = phase.intValue + 1 }
        }
    }
    return phase
}

// Производный State: перекомпоновка только когда результат сравнения меняется.
@Composable
fun startEffectsOn(minPhase: Int): Boolean {
    val phase = LocalStartEffects.current
    return remember(phase, minPhase) { derivedStateOf { phase.value >= minPhase } }.value
}

// Применяет effect к модификатору, только когда on == true.
fun Modifier.startEffect(on: Boolean, effect: Modifier.() -> Modifier) =
    if (on) effect() else this
