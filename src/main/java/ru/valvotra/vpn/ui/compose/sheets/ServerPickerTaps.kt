package ru.valvotra.vpn.ui.compose.sheets

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

// Перехватывает касания, ничего с ними не делая.
internal suspend fun PointerInputScope.detectServerTaps() {
  // The empty onTap still makes this detector consume taps here.
  detectTapGestures(onTap = {
   })
}
