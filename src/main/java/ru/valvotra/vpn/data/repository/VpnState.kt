/*
 * Four connection states the VPN reports, from disconnected through to error.
 */
package ru.valvotra.vpn.data.repository

enum class VpnState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
