package ru.valvotra.vpn.ui.compose.components.support

import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel

private class ItemContentTypeLookupB(
    private val contentType: (SupportViewModel.PendingMessage) -> Any?,
    private val items: List<SupportViewModel.PendingMessage>,
) : Function1<Int, Any?> {
    /**
     * Returns the content type for items[index]; index out of range throws.
     */
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
