package ru.valvotra.vpn.ui.compose.subscription

/**
 * Receipt-block row model. `hint` is optional; `tone` defaults to PLAIN and
 * `tick` to false.
 */
data class ReceiptLine(
    val key: String,
    val hint: String?,
    val value: String,
    val tone: ReceiptTone = ReceiptTone.PLAIN,
    val tick: Boolean = false,
)
