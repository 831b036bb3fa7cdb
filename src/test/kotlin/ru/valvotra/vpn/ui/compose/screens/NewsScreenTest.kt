/*
 * Checks that NewsScreen shows the loaded news and marks it read, and that important news is
 * offered only once. The view model is built from a fixed news loader and a last-seen id read from
 * MMKV, so a second model built afterwards shows what the first one stored.
 */
package ru.valvotra.vpn.ui.compose.screens

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emptyFlow
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.valvotra.vpn.data.model.NewsItem
import ru.valvotra.vpn.data.model.NewsResponse
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.ui.compose.viewmodel.NewsViewModel

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class NewsScreenTest {
    @get:Rule val rule = createEmptyComposeRule()

    private val news = NewsResponse(listOf(
        NewsItem(2, "Новые серверы", "Добавили Нидерланды", "important", "2026-12-01T10:00:00Z"),
        NewsItem(1, "Обновление", "Версия 1.0.57", "normal", "2026-11-20T10:00:00Z"),
    ))

    /**
     * The last-seen id defaults to 0, which makes both items, ids 2 and 1, unread.
     */
    private fun model() = NewsViewModel({ news }, { MmkvManager.decodeSettingsInt("news_last_seen_id", 0) }, MutableStateFlow(true), emptyFlow())

    @Test
    fun listShowsTheNewsAndMarksThemReadAndImportantOnesShowOnce() {
        // MMKV must be initialized before the model reads the last-seen id.
        MMKV.initialize(RuntimeEnvironment.getApplication())
        val vm = model()
        assertEquals(2, vm.state.value.unreadCount)
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent { NewsScreen(vm) }
        rule.onNodeWithText("Новые серверы").assertIsDisplayed()
        rule.onNodeWithText("Обновление").assertIsDisplayed()
        // Showing the list is expected to mark everything read.
        rule.waitUntil { vm.state.value.unreadCount == 0 }
        assertEquals(0, model().state.value.unreadCount)

        // Only id 2 has the important kind; after markImportantShown(2), a fresh model offers
        // none.
        assertEquals(listOf(2), vm.getUnshownImportantNews().map { it.id })
        vm.markImportantShown(2)
        assertEquals(emptyList<NewsItem>(), model().getUnshownImportantNews())
    }
}
