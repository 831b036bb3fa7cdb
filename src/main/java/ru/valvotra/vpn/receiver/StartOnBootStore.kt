/*
 * Read-write contract for the start-on-boot flag, with in-memory and MMKV implementations.
 */
package ru.valvotra.vpn.receiver

interface StartOnBootStore {
    fun isOn(): Boolean
    fun set(on: Boolean)
}
