package ru.valvotra.vpn.ui.compose.components

import androidx.compose.ui.graphics.Color

// ─────────────────────────────────────────────────────────────────────────────
// BankBrand — display name, letter and gradient for a bank
// ─────────────────────────────────────────────────────────────────────────────
data class BankBrand(
    val displayName: String,
    val letter: String,
    val gradient: List<Color>,
    val textColor: Color = Color.Black,
)
