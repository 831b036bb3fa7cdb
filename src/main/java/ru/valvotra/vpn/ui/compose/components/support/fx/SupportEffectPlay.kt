package ru.valvotra.vpn.ui.compose.components.support.fx

/** Эффект, выбранный к проигрыванию: id и вид. См. [SupportEffects.pick]. */
data class SupportEffectPlay(val id: Long, val kind: String)
