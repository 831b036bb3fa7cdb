package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.ui.geometry.Rect

/**
 * Подсказка отвязки устройства: [row] — прямоугольник выбранного ряда,
 * [busy] — идёт ли уже действие, [note] — необязательное пояснение,
 * [confirmLabel] — подпись кнопки подтверждения.
 */
class SeatUnlinkPrompt(
    val key: String,
    val row: Rect,
    val title: String,
    val rowTitle: String,
    val rowSubtitle: String,
    val busy: Boolean,
    val onCancel: () -> Unit,
    val onConfirm: () -> Unit,
    val note: String? = null,
    val confirmLabel: String = "ОТВЯЗАТЬ",
    )
