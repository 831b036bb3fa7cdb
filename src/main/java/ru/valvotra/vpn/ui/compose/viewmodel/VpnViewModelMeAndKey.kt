package ru.valvotra.vpn.ui.compose.viewmodel

/**
 * Возвращает UUID подключения либо сохранённый.
 */
internal suspend fun VpnViewModel.meAndKeyValue(): String? = connectionUuidOrSaved()
