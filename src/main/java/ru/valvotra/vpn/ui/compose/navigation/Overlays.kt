/*
 * Snapshot of open overlays; MainBottomNav hides the bar whenever any is true.
 */
package ru.valvotra.vpn.ui.compose.navigation

// Флаги открытых оверлеев; any — открыт хотя бы один.
data class Overlays(
    val trialExpired: Boolean,
    val renew: Boolean,
    val confirm: Boolean,
    val slotTopUp: Boolean,
    val agreement: Boolean,
    val licenseAgreement: Boolean,
    val payments: Boolean,
    val successModal: Boolean,
    val supportChat: Boolean,
    val perAppRouting: Boolean,
    val serverPicker: Boolean,
) {
    /**
     * Recomputed on every read, so copy() keeps it current; a new flag must be added to this chain
     * too.
     */
    val any: Boolean get() = trialExpired || renew || confirm || slotTopUp || agreement ||
        licenseAgreement || payments || successModal || supportChat || perAppRouting || serverPicker
}
