/*
 * Function object whose every call returns null, the only value Void? can hold.
 */
package ru.valvotra.vpn.net.road

object NullResultFunction: () -> Void? {
    override fun invoke(): Nothing? {
        return null
    }
}
