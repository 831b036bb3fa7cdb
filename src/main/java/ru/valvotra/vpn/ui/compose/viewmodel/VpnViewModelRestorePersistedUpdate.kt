package ru.valvotra.vpn.ui.compose.viewmodel

import android.os.Environment

import java.io.File

/**
 * Удаляет оставшийся файл обновления из [Environment.DIRECTORY_DOWNLOADS], если он есть.
 * Результат — итог удаления, либо null, если файла нет; исключения заворачиваются в [Result].
 */
internal fun VpnViewModel.loadPersistedReadyState(): Result<Boolean?> = runCatching { application.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.let { downloadsDir -> File(downloadsDir, "valvotra-vpn-update.apk").takeIf { it.isFile }?.delete() } }
