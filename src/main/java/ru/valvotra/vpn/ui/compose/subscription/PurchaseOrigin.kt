package ru.valvotra.vpn.ui.compose.subscription

/** С какого шага открыто подтверждение покупки — куда стрелка «назад» возвращает. */
enum class PurchaseOrigin { RENEW, SLOT }
