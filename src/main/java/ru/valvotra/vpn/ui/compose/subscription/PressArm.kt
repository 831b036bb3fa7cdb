package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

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
