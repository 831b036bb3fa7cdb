package ru.valvotra.vpn.ui.compose.subscription

/** holder: null пока ничего не показано. */
internal class LastShown<T> {
    /**
     * With a nullable T, a stored null looks the same as nothing shown.
     */
    var value: T? = null
}
