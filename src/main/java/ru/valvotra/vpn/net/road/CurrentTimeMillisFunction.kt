/*
 * Supplies the current wall-clock time in milliseconds as a plain function object.
 */
package ru.valvotra.vpn.net.road

object CurrentTimeMillisFunction: () -> Long {
    override fun invoke(): Long = System.currentTimeMillis()
}
