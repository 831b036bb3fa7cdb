/*
 * Chooses the scrim alpha animation spec for each transition segment: an instant snap when
 * reduceMotion is set, otherwise the theme's sheetMotion spec.
 */
package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.animation.core.FiniteAnimationSpec
import androidx.compose.animation.core.Transition
import androidx.compose.animation.core.snap
import androidx.compose.runtime.Composable

import ru.valvotra.vpn.ui.compose.theme.sheetMotion

/**
 * Анимация прозрачности скрима: мгновенно при reduceMotion, иначе sheetMotion().
 */
internal class ScrimAlphaSpec(
  private val reduceMotion: Boolean,
) {
  /**
   * The segment is not consulted, so both directions of the Boolean transition get the same spec.
   */
  @Composable
  public operator fun invoke(segment: Transition.Segment<Boolean>): FiniteAnimationSpec<Float> =
      if (reduceMotion) snap() else sheetMotion()
}
