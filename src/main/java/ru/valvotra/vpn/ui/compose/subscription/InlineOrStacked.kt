package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.unit.Dp

/**
 * Horizontal row that falls back to vertical stacking when the two slots can't fit side by side.
 *
 * Measures both slots once with loosened minimums; if their summed width plus [gap] fits the maximum width, both are
 * placed in a single row separated by [gap] and centred vertically. Otherwise stacked with [lineGap] between them.
 */
@Composable
fun InlineOrStacked(
    gap: Dp,
    lineGap: Dp,
    modifier: Modifier = Modifier,
    first: @Composable () -> Unit,
    second: @Composable () -> Unit,
) {
    Layout(
        content = {
            first()
            second()
        },
        modifier = modifier,
    ) { measurables, constraints ->
        val loose = constraints.copy(minWidth = 0, minHeight = 0)
        // Exactly two slots are expected: index 1 throws if a slot emits no child, and any third
        // child is never measured.
        val a = measurables[0].measure(loose)
        val b = measurables[1].measure(loose)
        // Example: widths 100 and 80 with a 12 px gap need 192 px, so a maximum width of 191 px
        // stacks them.
        val gapPx = gap.roundToPx()
        val needed = a.width + gapPx + b.width
        if (needed <= constraints.maxWidth) {
            // Row width may grow to minWidth; the extra space stays after the second slot.
            val totalW = needed.coerceAtLeast(constraints.minWidth)
            val rowH = maxOf(a.height, b.height)
            // Clamped so the reported size always satisfies the incoming constraints.
            val totalH = rowH.coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(totalW, totalH) {
                // Both slots are centred against the taller slot's height, not the clamped total.
                a.placeRelative(0, Alignment.CenterVertically.align(a.height, rowH))
                b.placeRelative(a.width + gapPx, Alignment.CenterVertically.align(b.height, rowH))
            }
        } else {
            val stackGapPx = lineGap.roundToPx()
            // The column takes the wider slot's width, and both slots start at x 0.
            val totalW = maxOf(a.width, b.width).coerceIn(constraints.minWidth, constraints.maxWidth)
            val totalH = (a.height + stackGapPx + b.height).coerceIn(constraints.minHeight, constraints.maxHeight)
            layout(totalW, totalH) {
                a.placeRelative(0, 0)
                b.placeRelative(0, a.height + stackGapPx)
            }
        }
    }
}
