package ru.valvotra.vpn.domain.connection

/**
 * Счётчик сигналов журнала ядра.
 *
 * [ups] — число подъёмов ядра (ключ `31`), [ends] — число засчитанных падений
 * (ключи `32` и `41` после уже услышанной остановки), [stopped] — первое
 * падение уже услышано (см. [heard]).
 */
data class CoreUps(
    val ups: Long = 0,
    val ends: Long = 0,
    val stopped: Boolean = false,
) {
    /**
     * Unknown keys return the same instance. A 32 before any 41 is ignored. After a stop, every 32
     * or 41 counts as a fall until a 31 clears the flag.
     */
    fun heard(key: Int): CoreUps = when (key) {
        // Подъём ядра: новый старт, признак остановки снимается.
        31 -> copy(ups = ups + 1, stopped = false)
        // Засчитывается как падение только после уже услышанной остановки.
        32 -> if (stopped) copy(ends = ends + 1) else this
        // Первое падение — "stopping"; повтор при остановке засчитывается как падение.
        41 -> if (stopped) copy(ends = ends + 1)
              else         copy(stopped = true)
        else -> this
    }

    /** Были ли новые подъёмы либо падения относительно [before]. */
    infix fun after(before: CoreUps): Boolean = ups > before.ups || ends > before.ends
}
