package ru.valvotra.vpn.ui.compose.components.support

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.work.Configuration
import androidx.work.WorkManager
import coil.ImageLoader
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.StandInGraph
import ru.valvotra.vpn.di.ChatModule
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.domain.dr.DrModeHeaderState
import ru.valvotra.vpn.stub.backend.StandInBackend
import ru.valvotra.vpn.ui.compose.viewmodel.SupportViewModel

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class, qualifiers = "w411dp-h891dp")
class SupportChatModalTest {
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * A fresh backend is started for each test instance and stopped after each test.
     */
    private val backend = StandInBackend.startForApp()

    @After
    fun stop() = backend.stop()

    @Test
    fun messagesShowTextAndQuickReplyAreSentAndTheMediaViewerOpens() {
        val app = RuntimeEnvironment.getApplication()
        // WorkManager may be initialized only once per process, so a run that already set it up is
        // left alone.
        if (!WorkManager.isInitialized()) WorkManager.initialize(app, Configuration.Builder().build())
        val graph = StandInGraph(app, backend).apply { runBlocking { signIn() } }
        val outbox = ChatModule.provideChatOutbox(
            app, graph.api, graph.client, NetworkModule.provideChatChunkOkHttpClient(graph.client),
            graph.resolver, DrModeHeaderState(),
        )
        // A screenshot sent earlier, and the operator's answer.
        runBlocking {
            // The lambda fills the target with 2048 bytes and returns their MIME type; the forced
            // drain runs in the same runBlocking, so the upload is sent before the reply is
            // posted.
            outbox.enqueueMedia("скрин") { target -> target.writeBytes(ByteArray(2048) { it.toByte() }); "image/png" }
            outbox.drain(force = true)
        }
        backend.supportReply(graph.deviceId, "Здравствуйте! Чем помочь?")
        val model = SupportViewModel(graph.api, DrModeHeaderState(), ChatModule.provideChatKit(app, outbox, graph.resolver))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { SupportChatModal(visible = true, onClose = {}, imageLoader = ImageLoader(activity), viewModel = model) }

        // Waits up to 10 s for the history to load; exactly one node with the reply text must
        // appear.
        compose.waitUntilExactlyOneExists(hasText("Здравствуйте! Чем помочь?"), 10_000)
        compose.onNodeWithText("скрин").assertExists()

        compose.onNode(hasSetTextAction()).performTextInput("Не подключается сервер")
        compose.onNodeWithContentDescription("Отправить").performClick()
        compose.onNodeWithText("Вопрос по оплате").performClick()
        // Both messages are checked on the backend through the API, not on screen.
        compose.waitUntil(10_000) {
            // The sends finish on the main looper, which only runs while the test waits for idle.
            compose.waitForIdle()
            val texts = runBlocking { graph.api.supportMessages().messages.map { it.text } }
            "Не подключается сервер" in texts && "Вопрос по оплате" in texts
        }

        // Opens the first media item; the viewer is then found by its test tag.
        compose.onAllNodesWithContentDescription("Медиа")[0].performClick()
        compose.onNodeWithTag("support_media_viewer").assertExists()
        compose.onNodeWithContentDescription("Закрыть просмотр").performClick()
        compose.waitForIdle()
        // After closing, waitForIdle lets the viewer leave the composition before its absence is
        // checked.
        compose.onNodeWithTag("support_media_viewer").assertDoesNotExist()
    }
}
