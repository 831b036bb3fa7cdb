package ru.valvotra.vpn.ui.compose.viewmodel

import android.os.SystemClock

/** Системные часы: настенное время и монотонное [SystemClock.elapsedRealtime]. */
object SystemProfileClock : ProfileClock {
    override fun wallMs(): Long = System.currentTimeMillis()

    /**
     * Monotonic and counts deep sleep, so intervals survive wall-clock changes.
     */
    override fun monoMs(): Long = SystemClock.elapsedRealtime()
}
