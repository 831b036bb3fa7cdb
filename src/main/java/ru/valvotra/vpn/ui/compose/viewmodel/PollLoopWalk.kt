package ru.valvotra.vpn.ui.compose.viewmodel

import kotlin.jvm.internal.Ref

/**
 * Шаг прохода поллинга: снимает флаг ожидания.
 */
internal class PollLoopWalk(private val waiting: Ref.BooleanRef) {
    suspend operator fun invoke() {
        // Writes through the shared reference, so every holder of it sees false.
        waiting.element = false
    }
}
