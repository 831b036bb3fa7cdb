/*
 * Holds one blob's drawing parameters as immutable values with defaults; the all-default instance,
 * shared as NONE, has show false and so is hidden.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

/** Параметры капли для отрисовки; [NONE] — скрытая капля. */
class Blob(
  val show: Boolean = false,
  val phase: String = "",
  val cx: Double = 0.0, val cy: Double = 0.0, val a: Double = 1.0, val b: Double = 1.0, val n: Double = 2.0, val tail: Double = 0.0, val ang: Double = 0.0, val wob: Double = 0.0,
  val neck: Double = 0.0,
  val op: Double = 1.0,
  val remX: Double = 0.0, val remY: Double = 0.0, val remR: Double = 0.0,
) {
  companion object { val NONE: Blob = Blob() }
}
