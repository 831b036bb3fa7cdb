package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * Два таймлайна экрана.
 *
 * - [monoMs] — монотонные часы: только для интервалов.
 * - [wallMs] — настенные часы: для осмысленного времени.
 */
interface ProfileClock {
    /**
     * Never subtract a monoMs value from a wallMs value or the reverse.
     */
    fun monoMs(): Long

    fun wallMs(): Long
}
