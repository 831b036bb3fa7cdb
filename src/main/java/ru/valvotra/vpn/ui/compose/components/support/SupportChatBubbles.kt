package ru.valvotra.vpn.ui.compose.components.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayCircle
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.ImageLoader
import coil.compose.AsyncImage
import ru.valvotra.vpn.data.model.SupportMessage
import ru.valvotra.vpn.ui.compose.theme.appBackground
import ru.valvotra.vpn.ui.compose.theme.brand
import ru.valvotra.vpn.ui.compose.theme.surfaceVariantDark

/** Быстрый ответ: [id] уходит на сервер как question_id, [label] виден в чипе и в ленте. */
data class QuickReplyOption(val id: String, val label: String)

val QUICK_REPLY_OPTIONS = listOf(
    QuickReplyOption("no_connect", "Не подключается"),
    QuickReplyOption("slow", "Низкая скорость"),
    QuickReplyOption("pay", "Вопрос по оплате"),
    QuickReplyOption("other", "Другой вопрос"),
)

/** Пузырь сообщения в ленте: свои — справа, ответы поддержки — слева; тап по медиа — [onMediaClick]. */
@Composable
fun ChatBubble(message: SupportMessage, imageLoader: ImageLoader, onMediaClick: (SupportMessage) -> Unit) {
    if (message.senderType == "client") {
        UserMessageBubble(message = message, isMediaOnly = message.text.isBlank() && message.mediaUrl != null, isPending = false,
            imageLoader = imageLoader, onMediaClick = onMediaClick)
        return
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.Start) {
        Column(
            Modifier.widthIn(max = 280.dp).clip(RoundedCornerShape(16.dp, 16.dp, 16.dp, 4.dp))
                .background(surfaceVariantDark).padding(10.dp),
        ) {
            MediaThumb(message, imageLoader, onMediaClick)
            if (message.text.isNotBlank()) Text(message.text, color = Color.White, fontSize = 15.sp)
        }
    }
}

/** Свой пузырь; ожидающий отправки полупрозрачен, медиа без текста подписано. */
@Composable
fun UserMessageBubble(
    message: SupportMessage,
    isMediaOnly: Boolean,
    isPending: Boolean,
    imageLoader: ImageLoader? = null,
    onMediaClick: (SupportMessage) -> Unit = {},
) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp), horizontalArrangement = Arrangement.End) {
        Column(
            Modifier.widthIn(max = 280.dp).alpha(if (isPending) 0.6f else 1f)
                .clip(RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp))
                .background(brand).padding(10.dp),
        ) {
            if (imageLoader != null) MediaThumb(message, imageLoader, onMediaClick)
            when {
                message.text.isNotBlank() -> Text(message.text, color = appBackground, fontSize = 15.sp)
                isMediaOnly -> Text("Медиафайл", color = appBackground, fontSize = 15.sp)
            }
            if (isPending) Text("отправка…", color = appBackground.copy(alpha = 0.7f), fontSize = 11.sp)
        }
    }
}

@Composable
private fun MediaThumb(message: SupportMessage, imageLoader: ImageLoader, onMediaClick: (SupportMessage) -> Unit) {
    val url = message.mediaThumbUrl ?: message.mediaUrl ?: return
    Box(
        Modifier.padding(bottom = 6.dp).size(200.dp, 150.dp).clip(RoundedCornerShape(12.dp))
            .background(Color.Black).clickable { onMediaClick(message) },
        contentAlignment = Alignment.Center,
    ) {
        AsyncImage(model = url, imageLoader = imageLoader, contentDescription = "Медиа", contentScale = ContentScale.Crop)
        if (message.mediaType == "video") {
            Icon(Icons.Default.PlayCircle, contentDescription = null, tint = Color.White, modifier = Modifier.size(40.dp))
        }
    }
}
