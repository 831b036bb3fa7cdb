package ru.valvotra.vpn.ui.compose.components.support

import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel

internal class ItemKeyLookup(
    private val key: (SupportViewModel.PendingMessage) -> Any,
    private val items: List<SupportViewModel.PendingMessage>,
) : Function1<Int, Any> {
    /**
     * index must be a valid index into items, or this throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
