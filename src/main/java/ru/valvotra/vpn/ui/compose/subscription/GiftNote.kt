package ru.valvotra.vpn.ui.compose.subscription

/** Заметка о подарке: текст, исход [Kind], признак [support] и необязательный заголовок. */
data class GiftNote(
    val text: String,
    val kind: Kind,
    val support: Boolean = false,
    val heading: String? = null,
) {
    enum class Kind { DONE, CHANGED, REFUSED, UNKNOWN }
}
