package ru.valvotra.vpn.data.model

import androidx.compose.ui.graphics.ImageBitmap

/** Приложение с устройства. */
data class AppInfo(
    val packageName: String,
    val label: String,
    val icon: ImageBitmap? = null,
    val throughVpn: Boolean = true,
    val vpnRequired: Boolean = false,
    val hardLocked: Boolean = false
)
