package ru.valvotra.vpn.ui.compose

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.repeatOnLifecycle

import ru.valvotra.vpn.ui.compose.viewmodel.SlotTopUpViewModel

/**
 * Lifecycle-aware quick-slot top-up tracking.
 * [repeatOnLifecycle] with RESUMED cancels [watchQuickSlot] when the app leaves the foreground.
 */
internal suspend fun slotTopUpLifecycle(slotLifecycle: LifecycleOwner, slotTopUpViewModel: SlotTopUpViewModel) {
    // This suspends until the lifecycle is destroyed, and watchQuickSlot restarts from scratch on
    // each return to RESUMED.
    slotLifecycle.lifecycle.repeatOnLifecycle(Lifecycle.State.RESUMED) {
        slotTopUpViewModel.watchQuickSlot()
    }
}
