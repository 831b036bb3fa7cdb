package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameMillis
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow

/**
 * Состояние нажатия: флаг [armed] и координата [y].
 */
class PressArm {
  var armed by mutableStateOf(false)
    internal set

  /**
   * NaN until assigned; any comparison with NaN is false.
   */
  internal var y: Float = Float.NaN
}

// Сколько кадров подряд кнопка должна не сдвигаться по вертикали,
// чтобы считаться устоявшейся.
private const val ARM_STILL_FRAMES = 3

// Задержки взвода для кнопок оплаты и отвязки, мс.
const val PAY_ARM_MS = 450L
const val UNLINK_ARM_MS = 400L

/**
 * Возвращает [PressArm], который взводится не раньше чем через [armMs] мс
 * после первого кадра. При [settle] кнопка, кроме того, должна простоять
 * на месте [ARM_STILL_FRAMES] кадров подряд.
 */
@Composable
internal fun rememberPressArm(armMs: Long, settle: Boolean): PressArm {
    val arm = remember { PressArm() }
    // Keyed on the remembered arm, so it runs once and ends after arming.
    LaunchedEffect(arm) {
        // The delay counts from the first frame, not from composition.
        val startMs = withFrameMillis { it }
        var lastY = arm.y
        var stillFrames = 0
        while (true) {
            val nowMs = withFrameMillis { it }
            val y = arm.y
            if (y == lastY) {
                stillFrames++
            } else {
                stillFrames = 0
            }
            // Both conditions must hold on the same frame; without settle only elapsed time
            // counts, e.g. 450 ms at 60 fps is about 27 frames.
            if (nowMs - startMs >= armMs && (!settle || stillFrames >= ARM_STILL_FRAMES)) {
                arm.armed = true
                return@LaunchedEffect
            }
            lastY = y
        }
    }
    return arm
}

/**
 * Запоминает положение элемента в окне для [rememberPressArm]. Пока рука
 * не взведена, нажатие перехватывается на стадии INITIAL и поглощается,
 * так что до обработчиков ниже оно не доходит.
 */
internal fun Modifier.armedPress(arm: PressArm): Modifier = this
    .onGloballyPositioned { arm.y = it.positionInWindow().y }
    .pointerInput(arm) {
        awaitEachGesture {
            // requireUnconsumed = false still sees a down consumed elsewhere; the Initial pass
            // runs before the Main pass, where click handlers react.
            val down = awaitFirstDown(requireUnconsumed = false, pass = PointerEventPass.Initial)
            // Only the down is consumed; once armed, presses pass through untouched.
            if (!arm.armed) {
                down.consume()
            }
        }
    }
