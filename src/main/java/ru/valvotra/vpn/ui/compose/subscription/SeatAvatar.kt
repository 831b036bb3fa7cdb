package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Computer
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Иконка, тег и подпись места в подписке.
 */
internal enum class SeatAvatar(val icon: ImageVector, val tag: String, val label: String?) {
    /**
     * Tags differ per entry but icons do not: PHONE and UNKNOWN share one, so only the tag tells
     * them apart.
     */
    PC(Icons.Outlined.Computer, "seat_avatar_pc", "Компьютер"),
    PHONE(Icons.Outlined.PhoneAndroid, "seat_avatar_phone", "Телефон"),

    // Тип устройства неизвестен: иконка телефона без подписи.
    UNKNOWN(Icons.Outlined.PhoneAndroid, "seat_avatar_unknown", null),
}
