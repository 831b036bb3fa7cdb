package ru.valvotra.vpn.ui.compose.viewmodel

import java.io.File

/**
 * Deletes the staged file, ignoring any failure, and clears the stored
 * ready-update metadata.
 */
internal fun VpnViewModel.clearStagedReadyUpdate(staged: File) {
    // Delete failure is swallowed, so the stored metadata is still cleared.
    runCatching { staged.delete() }
    readyUpdateStore.clear()
}
