package ru.valvotra.vpn.domain.connection

/**
 * Локальный кандидат на запуск: код профиля, ступень и ленивая сборка тела через [produce].
 */
data class LocalCandidate(val code: String?, val rung: LocalRung, val produce: () -> String?)
