/*
 * Works out which expiry state a success payload should display, and provides Compose helpers that
 * keep one window state across recompositions and read the system animation and accessibility
 * settings for each context.
 */
package ru.valvotra.vpn.ui.compose.components

import android.content.Context
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

val SuccessModalData.expires: Expires
    get() {
        val (exp, unknown) = when (this) {
            is SuccessModalData.Payment -> expiresAt to expiryUnknown
            is SuccessModalData.SeatsAdded -> expiresAt to expiryUnknown
            is SuccessModalData.PromoCode -> expiresAt to expiryUnknown
        }
        // A non-null date always wins, whatever the flag says; the flag only decides whether a
        // null date becomes Unknown (true) or Pending (false).
        return when {
            exp != null -> Expires.Known(exp)
            unknown -> Expires.Unknown
            else -> Expires.Pending
        }
    }

/** Состояние окна успеха, сохраняемое между рекомпозициями. */
@Composable
fun rememberSuccessWindowState() = remember { SuccessWindowState() }

/** Снимает системные настройки анимации и доступности; пересчитывается при смене контекста. */
@Composable
fun rememberSuccessMotion(): SuccessMotion {
    val context = LocalContext.current
    return remember(context) {
        // Falls back to 1f when the setting is absent, so only an explicit 0 counts as reduced
        // motion.
        val animatorScale = Settings.Global.getFloat(
            context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f,
        )
        // If the service is not an AccessibilityManager, am is null and touchExploration comes out
        // false.
        val am = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        SuccessMotion(
            reduceMotion = animatorScale == 0f,
            touchExploration = am?.isEnabled == true && am.isTouchExplorationEnabled,
        )
    }
}
