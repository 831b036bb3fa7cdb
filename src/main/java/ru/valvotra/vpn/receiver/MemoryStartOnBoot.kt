/*
 * Holds the start-on-boot flag in memory only, off by default.
 */
package ru.valvotra.vpn.receiver

internal class MemoryStartOnBoot(private var on: Boolean = false) : StartOnBootStore {
    override fun isOn(): Boolean = on
    override fun set(on: Boolean) { this.on = on }
}
