package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope

internal class SupportChatScrollToTop(
    private val listState: LazyListState,
) : suspend (CoroutineScope) -> Unit {
    /**
     * Indexes 0 to 3 count as near. From 4 on, the position is left alone.
     */
    override suspend fun invoke(scope: CoroutineScope) {
        // Only auto-scroll when the user is already near the top of the list
        if (listState.firstVisibleItemIndex <= 3) {
            listState.animateScrollToItem(0)
        }
    }
}
