/*
 * Reads the support chat history stored by the chat kit.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.SupportMessage

internal suspend fun SupportViewModel.readHistory(): List<SupportMessage> = chat.history.read()
