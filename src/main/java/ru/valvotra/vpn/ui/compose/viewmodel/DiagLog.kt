package ru.valvotra.vpn.ui.compose.viewmodel

private const val DIAG_TAG = "DIAG_VPN"

// Diagnostic logging is a no-op.
internal fun diagLog(msg: String) {}

/**
 * Like the single-argument overload, discards both message and throwable.
 */
@Suppress("UNUSED_PARAMETER")
private fun diagLog(msg: String, t: Throwable) {}
