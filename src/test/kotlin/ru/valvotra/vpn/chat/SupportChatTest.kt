/*
 * Drives the support chat end to end through the app's network graph against a local backend. A
 * signed-in graph feeds the outbox that ChatModule builds, entries are queued and drained, and the
 * results are read back through the same API. The test checks three things: a failed send stays
 * queued with one attempt and goes out on the next drain; text, a quick reply and a file large
 * enough for several chunks all leave the outbox; and a support reply raises the unread count
 * until it is marked read.
 */
package ru.valvotra.vpn.chat

import android.app.Application
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.StandInGraph
import ru.valvotra.vpn.di.ChatModule
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.domain.dr.DrModeHeaderState
import ru.valvotra.vpn.stub.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SupportChatTest {
    /**
     * Each test instance starts its own backend, and stop() shuts it down after the test.
     */
    private val backend = StandInBackend.startForApp()
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() = backend.stop()

    @Test
    fun textQuickReplyAndChunkedFileReachSupportFailedSendIsRetriedUnreadIsCounted() = runBlocking {
        val graph = StandInGraph(app, backend).apply { signIn() }
        val outbox = ChatModule.provideChatOutbox(
            app, graph.api, graph.client, NetworkModule.provideChatChunkOkHttpClient(graph.client),
            graph.resolver, DrModeHeaderState(),
        )

        // Only the next post to this path fails, so the first drain leaves the entry with one
        // attempt and the second drain empties the outbox.
        backend.failNext("/api/web/support/messages", 503)
        outbox.enqueue(OutboxKind.TEXT, "Не подключается")
        outbox.drain(force = true)
        assertEquals(1, outbox.entries.value.single().attempts)
        outbox.drain(force = true)
        assertTrue(outbox.entries.value.isEmpty())

        outbox.enqueue(OutboxKind.QUICK, "pay")
        // 300 KiB: more than one part of the chunked upload.
        val bytes = Random(1).nextBytes(300 * 1024)
        outbox.enqueueMedia("скрин") { target -> target.writeBytes(bytes); "image/png" }
        outbox.drain(force = true)
        assertTrue(outbox.entries.value.isEmpty())

        // Words and media go in lanes of their own, so only the words keep their order.
        val messages = graph.api.supportMessages().messages
        // The quick key "pay" comes back from the server as a full sentence, not as the key
        // itself.
        assertEquals(listOf("Не подключается", "Вопрос по оплате"), messages.filter { it.senderType == "client" && it.mediaUrl == null }.map { it.text })
        assertEquals(1, messages.count { it.senderType == "bot" })
        assertNotNull(messages.single { it.text == "скрин" }.mediaUrl)

        backend.supportReply(graph.deviceId, "Здравствуйте!")
        assertEquals(1, graph.api.supportUnread().unread)
        graph.api.supportMarkRead()
        assertEquals(0, graph.api.supportUnread().unread)
    }
}
