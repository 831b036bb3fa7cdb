package ru.valvotra.vpn.domain.localproxy

/** An MMKV-shaped box, as the scrubbers need it. */
interface ScrubBox {
    /**
     * Returns the Boolean success flag that an MMKV write reports.
     */
    fun encode(key: String, value: ByteArray): Boolean
    fun trim()
    fun totalSize(): Long
    fun removeValueForKey(key: String)
}
