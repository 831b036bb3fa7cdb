package ru.valvotra.vpn.ui.compose.components.support

import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel

private class ItemKeyLookupB(
    private val key: (SupportViewModel.PendingMessage) -> Any,
    private val items: List<SupportViewModel.PendingMessage>,
) : Function1<Int, Any> {
    /**
     * Maps a list index to its key. An index outside items throws.
     */
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
