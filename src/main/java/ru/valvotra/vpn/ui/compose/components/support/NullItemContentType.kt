/*
 * Holds a function that ignores its argument and always returns null.
 */
package ru.valvotra.vpn.ui.compose.components.support

private object NullItemContentType : Function1<Any?, Nothing?> {
    override fun invoke(p1: Any?): Nothing? = null
}
