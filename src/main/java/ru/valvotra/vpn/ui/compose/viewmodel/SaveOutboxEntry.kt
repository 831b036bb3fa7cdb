package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import ru.valvotra.vpn.chat.OutboxEntry

/** Записи в outbox идут по одной: под замком [SupportViewModel.saveOrder], в потоке chat.io. */
internal suspend fun SupportViewModel.saveOutboxEntry(entry: OutboxEntry) = saveOrder.withLock {
    // The lock is held across the IO switch, so two calls never add at once.
    withContext(chat.io) { chat.outbox.add(entry) }
}
