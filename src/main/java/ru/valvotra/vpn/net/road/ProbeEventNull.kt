/*
 * Suspend function object with no arguments whose every call yields null.
 */
package ru.valvotra.vpn.net.road

object ProbeEventNull : suspend () -> Nothing? {

	override suspend fun invoke(): Nothing? = null
}
