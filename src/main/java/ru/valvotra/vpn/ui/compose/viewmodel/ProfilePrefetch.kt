package ru.valvotra.vpn.ui.compose.viewmodel

import ru.valvotra.vpn.data.model.SubscriptionInfo
import ru.valvotra.vpn.ui.compose.utils.isSubscriptionEffectivelyActive

/**
 * 30 000 ms is 30 seconds. FOREGROUND_REFRESH_MS below is 5 × 60 × 1 000 = 300 000 ms.
 */
const val SEATS_FRESH_MS = 30_000L

/** Период обновления профиля при возврате на передний план — 5 минут. */
const val FOREGROUND_REFRESH_MS = 5 * 60 * 1_000L

/**
 * Ключ своих устройств под лимит: (счётчик, лимит) или `null` для общей или неактивной
 * подписки.
 */
internal fun ownSeatsKey(sub: SubscriptionInfo?): Pair<Int, Int>? =
    sub?.takeUnless { it.isShared || !isSubscriptionEffectivelyActive(it) }
        ?.let { it.devicesCount to it.devicesLimit }
