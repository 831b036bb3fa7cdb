package ru.valvotra.vpn.ui.compose.subscription

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

/** Renders the sheet content for the current payload and open state. */
@Composable
internal fun <T : Any> ColumnScope.SheetBody(
    content: @Composable ColumnScope.(current: T?, open: Boolean) -> Unit,
    current: T?,
    open: Boolean,
) {
    // current may be null, so content must render a null payload too.
    content(current, open)
}
