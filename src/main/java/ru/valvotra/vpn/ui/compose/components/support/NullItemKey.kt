/*
 * Holds a function that ignores any input and returns null for each.
 */
package ru.valvotra.vpn.ui.compose.components.support

private object NullItemKey : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
