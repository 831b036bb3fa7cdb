/*
 * Flow collector that turns a stream of progress fractions into haptic ticks, keeping its armed
 * flag in a Ref shared with the caller so the state persists between emissions.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.ui.hapticfeedback.HapticFeedback
import androidx.compose.ui.hapticfeedback.HapticFeedbackType

import kotlin.jvm.internal.Ref

import kotlinx.coroutines.flow.FlowCollector

/**
 * Тик-гистерезис: отклик при прохождении 25% вверх и при спуске ниже 22%.
 */
internal class HapticThresholdCollector(
  private val armed: Ref.BooleanRef,
  private val haptic: HapticFeedback,
) : FlowCollector<Float> {
  public override suspend fun emit(p: Float) {
    // Values between 0.22 and 0.25 never change the state: 0.24 then 0.26 arms and ticks, 0.23
    // stays armed without a tick, then 0.21 disarms and ticks.
    val next = if (!armed.element && p >= 0.25f) true else if (armed.element && p < 0.22f) false else armed.element
    if (next != armed.element) {
      armed.element = next
      haptic.performHapticFeedback(HapticFeedbackType.TextHandleMove)
    }
  }
}
