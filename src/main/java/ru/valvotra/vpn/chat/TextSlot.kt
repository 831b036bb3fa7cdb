/*
 * Text storage contract; write and aside steps report success, and dropAside reports true by
 * default.
 */
package ru.valvotra.vpn.chat

interface TextSlot {

    fun read(): String?

    fun write(text: String): Boolean

    fun moveAside(): Boolean

    fun dropAside(): Boolean = true
}
