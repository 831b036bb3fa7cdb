package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.spring
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private suspend fun resetOffsetY(offsetY: Animatable<Float, AnimationVector1D>) {
  offsetY.animateTo(0f, animationSpec = spring())
}

// Once every pointer is released at a near-1 scale, snap the image back to rest.
private suspend fun AwaitPointerEventScope.watchZoomReset(
  scale: Animatable<Float, AnimationVector1D>,
  coroutineScope: CoroutineScope,
  offsetX: Animatable<Float, AnimationVector1D>,
  offsetY: Animatable<Float, AnimationVector1D>
) {
  // Runs until the gesture scope is cancelled. Every event with all pointers up and scale under
  // 1.1 launches the three resets in parallel.
  while (true) {
    val event = awaitPointerEvent()
    if (event.changes.all { !it.pressed }) {
      // Below 1.1 the image counts as unzoomed, so any leftover pan offset is dropped along with
      // the scale.
      if (scale.value < 1.1f) {
        coroutineScope.launch { resetScale(scale) }
        coroutineScope.launch { resetOffsetX(offsetX) }
        coroutineScope.launch { resetOffsetY(offsetY) }
      }
    }
  }
}
