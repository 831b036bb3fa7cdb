package ru.valvotra.vpn.domain.connection

/** Снимок автовыбора: [current] — текущая нода, при наличии среди не-bad серверов идёт первой. */
data class AutoSnapshot(
    val current: String?,
    val servers: List<AutoServer>,
)
