package ru.valvotra.vpn.ui.compose.viewmodel

import android.content.Context
import android.net.Uri
import java.io.File

/** Готовит выбранный медиа-файл к отправке через [SupportViewModel.prepareMedia]. */
internal suspend fun SupportViewModel.queueMediaFile(
    context: Context,
    mediaUri: Uri,
    cacheFile: File,
): String? = prepareMedia(context, mediaUri, cacheFile)
