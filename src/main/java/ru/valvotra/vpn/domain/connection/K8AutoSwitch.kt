/*
 * Reports whether the stored boolean preference is set, through a caller-supplied reader.
 */
package ru.valvotra.vpn.domain.connection

object K8AutoSwitch {
    /**
     * Returned by the reader when no value is stored, so it reads as off.
     */
    const val DEFAULT_ON = false

    // `read(key, default) -> stored value`.
    fun on(read: (String, Boolean) -> Boolean): Boolean =
        read("pref_data_stall_rotation_v1", DEFAULT_ON)
}
