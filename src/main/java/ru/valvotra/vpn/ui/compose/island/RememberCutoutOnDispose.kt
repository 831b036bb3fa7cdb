/*
 * Pairs a view with a global-layout listener so that disposing the effect unregisters that
 * listener.
 */
package ru.valvotra.vpn.ui.compose.island

import android.view.View
import android.view.ViewTreeObserver
import androidx.compose.runtime.DisposableEffectResult

// Снимает слушатель глобальной раскладки, когда эффект покидает композицию.
class RememberCutoutOnDispose(
    private val view: View,
    private val listener: ViewTreeObserver.OnGlobalLayoutListener,
) : DisposableEffectResult {
    override fun dispose() {
        // Reads the observer at dispose time instead of keeping one from registration.
        view.viewTreeObserver.removeOnGlobalLayoutListener(listener)
    }
}
