package ru.valvotra.vpn.data.repository

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Потокобезопасный флаг сбоя: raise() взводит, raised() читает, reset() сбрасывает.
 */
class ChargeMarkerFault {

    private val flag = AtomicBoolean(false)

    fun raise() {
        flag.set(true)
    }

    fun raised(): Boolean = flag.get()

    fun reset() {
        flag.set(false)
    }

    /**
     * The instance is shared by all callers in the process. reset() clears the flag for every one
     * of them.
     */
    companion object {
        /** Общий на процесс экземпляр. */
        val PROCESS: ChargeMarkerFault = ChargeMarkerFault()
    }
}
