/*
 * Contract for starting and stopping tun2socks, with no arguments or results.
 */
package ru.valvotra.vpn.contracts

interface Tun2SocksControl {
    fun startTun2Socks()
    fun stopTun2Socks()
}
