/*
 * Bundles four flags: install a new tun, close or keep the old tun, and surface an error.
 */
package ru.valvotra.vpn.domain.perapp

data class ReestablishResult(
    val installNewTun: Boolean,
    val closeOldTun: Boolean,
    val keepOldTun: Boolean,
    val surfaceError: Boolean
)
