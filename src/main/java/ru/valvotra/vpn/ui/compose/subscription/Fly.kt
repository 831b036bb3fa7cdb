package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.ui.geometry.Rect
import ru.valvotra.vpn.data.model.PaymentMethod

/** Полёт карты из прямоугольника [from]; [leaving] — уходящий способ оплаты,
 *  [key] — ключ полёта. */
data class Fly(
    val key: Int,
    val from: Rect,
    val leaving: PaymentMethod?,
)
