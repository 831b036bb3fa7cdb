package ru.valvotra.vpn.data.repository

private const val DEVICE_HEADER_MAX = 64

// Значение заголовка: обрезанное, непустое, не длиннее DEVICE_HEADER_MAX и только печатный ASCII.
internal fun deviceHeaderValue(raw: String?): String? =
    raw?.trim()?.takeIf { it.isNotEmpty() && it.length <= DEVICE_HEADER_MAX && it.all { c -> c in ' '..'~' } }
