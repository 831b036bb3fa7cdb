package ru.valvotra.vpn.ui.compose.components

/** Системные настройки анимации и доступности на момент показа.
 *  reduceMotion — масштаб длительности анимаций в системе равен 0;
 *  touchExploration — включено исследование касанием (например, TalkBack). */
data class SuccessMotion(
    val reduceMotion: Boolean,
    val touchExploration: Boolean,
)
