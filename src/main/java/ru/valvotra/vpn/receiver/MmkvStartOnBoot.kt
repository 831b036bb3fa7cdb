/*
 * Reads and writes the start-on-boot flag through MmkvManager's dedicated encode and decode calls.
 */
package ru.valvotra.vpn.receiver

import ru.valvotra.vpn.handler.MmkvManager

object MmkvStartOnBoot : StartOnBootStore {
    override fun isOn(): Boolean = MmkvManager.decodeStartOnBoot()
    override fun set(on: Boolean) { MmkvManager.encodeStartOnBoot(on) }
}
