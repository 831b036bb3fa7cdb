package ru.valvotra.vpn.net.road

/**
 * Результат пробы одной дороги.
 */
sealed interface ProbeResult {
    /** Ответил НАШ сервер; [features] — анонсированные сервером возможности. */
    data class Us(val features: Set<String>) : ProbeResult

    /** Таймаут, обрыв. */
    data class Dead(val cause: Throwable?) : ProbeResult

    /** Ответ не от нашего сервера. */
    data object NotUs : ProbeResult
}
