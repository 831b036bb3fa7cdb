package ru.valvotra.vpn.contracts

import android.app.Service

interface ServiceControl {
    fun getService(): Service

    fun startService()

    fun stopService()

    /** Protects a socket from the VPN tunnel. */
    fun vpnProtect(socket: Int): Boolean

    fun reestablishInPlace(needsXrayRestart: Boolean): Boolean

    /** Redials the core; the default implementation does nothing and returns false. */
    fun redialCore(): Boolean {
        // Implementations that cannot redial inherit this false result.
        return false
    }
}
