package ru.valvotra.vpn.domain.connection

/** Нода из списка автовыбора. [load] — нагрузка, меньше лучше. */
data class AutoServer(
    val code: String,
    val load: Int,
    val recommended: Boolean,
)
