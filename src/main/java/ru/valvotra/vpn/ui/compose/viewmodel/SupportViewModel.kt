package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.chat.OutboxNotSaved
import ru.valvotra.vpn.data.net.ServerRefusal

/**
 * Текст ошибки медиа для пользователя: сообщение [MediaTooLarge] или [OutboxNotSaved],
 * иначе причина отказа от [ServerRefusal].
 */
fun supportMediaError(e: Throwable): String =
    (e as? MediaTooLarge)?.message
        ?: (e as? OutboxNotSaved)?.message
        ?: ServerRefusal.humanReason(e)
