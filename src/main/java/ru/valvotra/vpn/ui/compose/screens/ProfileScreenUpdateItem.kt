/*
 * Composes the profile menu's update row. When updateInfo reports an available update it shows an
 * active item with the new version; otherwise it shows a done item with status text for the
 * current check state. A click on the active item opens the update modal through the shared
 * showUpdateModal state, and a click on the done item asks the view model to start a beta check.
 * Each click lambda is kept in the composer's slot table, so the same instance is reused until its
 * captured input changes.
 */
package ru.valvotra.vpn.ui.compose.screens

import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import ru.valvotra.vpn.data.model.UpdateInfo
import ru.valvotra.vpn.ui.compose.components.update.UpdateMenuItemActive
import ru.valvotra.vpn.ui.compose.components.update.UpdateMenuItemDone
import ru.valvotra.vpn.ui.compose.viewmodel.VpnViewModel
import ru.valvotra.vpn.updater.UpdateCheckReducer

internal class ProfileScreenUpdateItem(
    private val updateInfo: UpdateInfo,
    private val showUpdateModal: MutableState<Boolean>,
    private val vpnViewModel: VpnViewModel,
) : (Composer, Int) -> Unit {

    override fun invoke(composer: Composer, changed: Int) {
        // Skips the whole body and keeps the last output when the low two bits of changed equal 2
        // and the composer allows skipping.
        if ((changed and 3) == 2 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(69589756, changed, -1, "ru.valvotra.vpn.ui.compose.screens.ProfileScreen.<anonymous>.<anonymous>.<anonymous> (ProfileScreen.kt:205)")
            }
            if (updateInfo.isAvailable) {
                // Each branch sits in its own replace group with a distinct key, so a change in
                // availability replaces the other branch's content instead of misreading its
                // slots.
                composer.startReplaceGroup(-980311665)
                val version = updateInfo.version
                composer.startReplaceGroup(-31618905)
                val stateChanged = composer.changed(showUpdateModal)
                val state = showUpdateModal
                var rememberedValue = composer.rememberedValue()
                // Composer.Empty marks the first pass; a new lambda is stored only then, or when a
                // different state object arrives.
                if (stateChanged || rememberedValue === Composer.Empty) {
                    rememberedValue = { state.value = true }
                    composer.updateRememberedValue(rememberedValue)
                }
                val onClick = rememberedValue as () -> Unit
                composer.endReplaceGroup()
                UpdateMenuItemActive(version, onClick, composer, 0)
                composer.endReplaceGroup()
            } else {
                composer.startReplaceGroup(-980096339)
                val versionStatusText = UpdateCheckReducer.versionStatusText("1.0.57", updateInfo.checkState)
                composer.startReplaceGroup(-31599280)
                val changedInstance = composer.changedInstance(vpnViewModel)
                val model = vpnViewModel
                var rememberedValue2 = composer.rememberedValue()
                if (changedInstance || rememberedValue2 === Composer.Empty) {
                    rememberedValue2 = { model.triggerBetaCheck() }
                    composer.updateRememberedValue(rememberedValue2)
                }
                val onClick = rememberedValue2 as () -> Unit
                composer.endReplaceGroup()
                UpdateMenuItemDone(versionStatusText, onClick, composer, 0, 0)
                composer.endReplaceGroup()
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
