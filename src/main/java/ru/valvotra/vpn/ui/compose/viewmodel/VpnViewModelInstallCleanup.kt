package ru.valvotra.vpn.ui.compose.viewmodel

import java.io.File

/** Удаляет staged-файл и сбрасывает персистентный ready-state. */
internal fun VpnViewModel.installCleanup(staged: File) {
    // A failed delete must not stop the ready-state from being cleared.
    runCatching { staged.delete() }
    readyUpdateStore.clear()
}
