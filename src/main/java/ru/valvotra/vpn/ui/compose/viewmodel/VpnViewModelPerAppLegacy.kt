package ru.valvotra.vpn.ui.compose.viewmodel

/** Обновляет и возвращает набор пакетов HARDCORE-режима. */
internal suspend fun VpnViewModel.loadPerAppRulesLegacy(): Set<String>? = refreshHardCore()
