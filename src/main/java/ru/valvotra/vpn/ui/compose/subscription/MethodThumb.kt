package ru.valvotra.vpn.ui.compose.subscription

/**
 * What a method pill's leading square shows:
 *  - [face] — the tile.
 *  - [mark] — the proprietary payment mark drawn on that pill, or null when the
 *    method has none.
 */
data class MethodThumb(val face: MethodFace, val mark: PayMark?)
