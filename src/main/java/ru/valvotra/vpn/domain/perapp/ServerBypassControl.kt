/*
 * Immutable value holding an enabled flag, a scope string and add/remove string lists.
 */
package ru.valvotra.vpn.domain.perapp

data class ServerBypassControl(
    val enabled: Boolean,
    val scope: String,
    val add: List<String>,
    val remove: List<String>,
)
