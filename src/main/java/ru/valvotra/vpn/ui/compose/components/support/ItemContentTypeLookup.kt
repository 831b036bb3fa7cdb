/*
 * Turns a per-message content-type function into a lookup by list index over a fixed message list.
 * An index outside items throws.
 */
package ru.valvotra.vpn.ui.compose.components.support

import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel

internal class ItemContentTypeLookup(
    private val contentType: (SupportViewModel.PendingMessage) -> Any?,
    private val items: List<SupportViewModel.PendingMessage>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
