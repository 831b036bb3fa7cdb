package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import coil.ImageLoader
import ru.valvotra.vpn.data.model.SupportMessage

/**
 * Контент пузыря одного элемента списка сообщений поддержки.
 *
 * @property items Список сообщений для отрисовки.
 * @property imageLoader Общий [ImageLoader] для загрузки медиа.
 * @property selectedMedia Состояние полноэкранного просмотра медиа.
 */
class SupportChatItemContent(
    private val items: List<SupportMessage>,
    private val imageLoader: ImageLoader,
    private val selectedMedia: MutableState<SupportMessage?>,
) {
    /**
     * Отрисовывает сообщение с индексом [index].
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int
    ) {
        // items[index] throws if index falls outside items. The click handler is remembered
        // without keys, so the first instance is kept for as long as this item stays composed.
        ChatBubble(
            message = items[index],
            imageLoader = imageLoader,
            onMediaClick = remember { SelectedMediaSetter(selectedMedia) }
        )
    }
}
