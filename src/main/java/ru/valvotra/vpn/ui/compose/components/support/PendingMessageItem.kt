/*
 * Draws the unsent message at one list index as a user bubble with the pending flag set.
 */
package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import ru.valvotra.vpn.data.model.SupportMessage
import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel

internal class PendingMessageItem(
    private val items: List<SupportViewModel.PendingMessage>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, and the scope parameter goes unused.
        val item = items[index]
        // Only the text goes into a fresh SupportMessage. The media and pending flags are passed
        // separately.
        UserMessageBubble(
            message = SupportMessage(text = item.text),
            isMediaOnly = item.isMedia,
            isPending = true,
        )
    }
}
