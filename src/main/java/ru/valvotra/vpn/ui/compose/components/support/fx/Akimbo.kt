package ru.valvotra.vpn.ui.compose.components.support.fx

/** Упереть руки в бока. */
object Akimbo {
  /**
   * Fixed values for the hands-on-hips pose; nothing here is computed.
   */
  const val DEG: Double = 72.0
  const val ELBOW: Double = -128.0
  const val GRIP: Double = 0.0
}
