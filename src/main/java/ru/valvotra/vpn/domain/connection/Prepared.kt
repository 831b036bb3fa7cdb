package ru.valvotra.vpn.domain.connection

/**
 * Итог подготовки: код, ступень и готовое тело идут вместе.
 */
sealed interface Prepared {
    data object FirstRun : Prepared

    /**
     * code may be null here. The body is already built, unlike LocalCandidate.produce.
     */
    data class Local(val code: String?, val rung: LocalRung, val body: String) : Prepared

    data object Failed : Prepared
}
