package ru.valvotra.vpn.ui.compose.components

/**
 * On first run ready is true even while loading, so showAtStart returns false.
 */
object SplashGate {
    // Готово, когда загрузка завершена или это первый запуск.
    fun ready(isLoading: Boolean, firstRun: Boolean): Boolean = !isLoading || firstRun

    // Показывать splash на каждом холодном запуске, пока приложение не готово.
    fun showAtStart(coldStart: Boolean, ready: Boolean): Boolean = coldStart && !ready
}
