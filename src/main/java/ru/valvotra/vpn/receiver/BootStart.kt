/*
 * Boot decision: NOTHING unless start-on-boot is on and a server exists; TELL when VPN mode lacks
 * permission.
 */
package ru.valvotra.vpn.receiver

internal object BootStart {

    enum class Move { START, TELL, NOTHING }

    fun move(startOnBoot: Boolean, hasServer: Boolean, vpnMode: Boolean, allowed: () -> Boolean): Move =
        when {
            !startOnBoot || !hasServer -> Move.NOTHING
            vpnMode && !allowed() -> Move.TELL
            else -> Move.START
        }
}
