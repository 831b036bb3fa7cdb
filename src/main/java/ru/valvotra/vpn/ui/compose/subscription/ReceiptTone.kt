/*
 * Lists the four tones a ReceiptLine row can take, defaulting to PLAIN.
 */
package ru.valvotra.vpn.ui.compose.subscription

enum class ReceiptTone { PLAIN, UP, SAME, SAME_UP }
