/*
 * Sends one outbox entry to the support API and turns the result or failure into a SendOutcome.
 * Text and quick-reply entries call ApiRepository directly. Media entries are read from a local
 * path and uploaded on the io dispatcher: through ChunkedUploader when one is supplied and
 * chunksOffered returns true, otherwise as a single upload. Any other exception is classified by
 * SendVerdict using the injected clock.
 */
package ru.valvotra.vpn.chat

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import ru.valvotra.vpn.data.model.UploadMediaResponse
import ru.valvotra.vpn.data.repository.ApiRepository

class RepoChatSender(
    private val api: ApiRepository,
    private val chunks: ChunkedUploader? = null,
    private val chunksOffered: () -> Boolean = { false },
    private val io: CoroutineDispatcher = Dispatchers.IO,
    private val clock: () -> Long = { System.currentTimeMillis() },
) : ChatSender {

    companion object {
        private const val DEFAULT_MIME = "image/jpeg"
    }

    override suspend fun send(entry: OutboxEntry): SendOutcome = try {
        when (entry.kind) {
            OutboxKind.TEXT -> {
                val m = api.sendSupportMessage(entry.payload, entry.clientMsgUuid)
                SendOutcome.Sent(listOfNotNull(m.message))
            }
            OutboxKind.QUICK -> {
                val q = api.quickReply(entry.payload, entry.clientMsgUuid)
                SendOutcome.Sent(listOfNotNull(q.clientMessage, q.responseMessage))
            }
            OutboxKind.MEDIA -> sendMedia(entry)
        }
    } catch (ce: CancellationException) {
        throw ce
    } catch (e: Exception) {
        SendVerdict.of(e, clock())
    }

    private suspend fun sendMedia(entry: OutboxEntry): SendOutcome {
        // A null path, or one that is missing or not a regular file, is refused without contacting
        // the server.
        val file = entry.mediaPath?.let(::File)?.takeIf { it.isFile }
            ?: return SendOutcome.Refused("Нет связи с интернетом")
        val mime = entry.mediaMime ?: DEFAULT_MIME
        val caption = entry.payload.ifBlank { null }

        val response: UploadMediaResponse = withContext(io) {
            val up = chunks
            if (up != null && chunksOffered()) {
                up.upload(file, mime, caption, entry.clientMsgUuid)
            } else {
                api.uploadSupportMedia(file, mime, caption, entry.clientMsgUuid)
            }
        }
        return SendOutcome.Sent(listOfNotNull(response.message))
    }
}
