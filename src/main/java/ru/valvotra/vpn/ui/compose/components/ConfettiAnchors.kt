package ru.valvotra.vpn.ui.compose.components

/**
 * Экранные координаты якорей конфетти:
 *  - [slotLeft]/[slotRight]/[slotY] — слот;
 *  - [giftX]/[giftY] — подарок;
 *  - [seatX]/[seatY] — места; частицы мест, которых нет в массивах,
 *    берут середину слота.
 */
class ConfettiAnchors(
    val slotLeft: Float,
    val slotRight: Float,
    val slotY: Float,
    val giftX: Float,
    val giftY: Float,
    val seatX: FloatArray,
    val seatY: FloatArray,
)
