/*
 * Loads the news list through an injected fetch function and exposes it as one StateFlow of UI
 * state, with an unread count measured against the last-seen id. Both the initial load and
 * loadNews make a single attempt. If that attempt fails, they hand over to one background retry
 * loop that waits through FirstRun between tries. refresh makes its own separate attempt with its
 * own error text and no retries. Read marks and shown important ids are kept in MMKV settings
 * under two keys. They are read back on each call, not cached.
 */
package ru.valvotra.vpn.ui.compose.viewmodel

import dagger.hilt.android.lifecycle.HiltViewModel
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.launch
import ru.valvotra.vpn.data.model.NewsItem
import ru.valvotra.vpn.data.model.NewsResponse
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.VpnRepository
import ru.valvotra.vpn.domain.connection.FirstRun
import ru.valvotra.vpn.domain.dr.DrEndpointResolver
import ru.valvotra.vpn.handler.MmkvManager

/**
 * ViewModel для экрана новостей.
 * Загружает новости с сервера, отслеживает прочитанные.
 * Если первая загрузка не удалась — экран не виснет в вечном спиннере,
 * а тихо повторяет попытки через FirstRun: пауза растёт с номером попытки,
 * ожидание учитывает видимость экрана и возвращение сети или дороги.
 */
@HiltViewModel
class NewsViewModel(
    private val fetch: suspend () -> NewsResponse,
    private val lastSeen: () -> Int,
    private val onScreen: StateFlow<Boolean>,
    private val comeBack: Flow<Unit>,
) : ViewModel() {

    /** Прод-конструктор: новости из ApiRepository, отметка прочитанного из MMKV,
     * повтор при смене сети или возвращении дороги. */
    @Inject constructor(
        apiRepository: ApiRepository,
        vpnRepository: VpnRepository,
        drEndpointResolver: DrEndpointResolver,
    ) : this(
        fetch = { apiRepository.news() },
        lastSeen = { MmkvManager.decodeSettingsInt(LAST_SEEN_KEY, 0) },
        onScreen = ProcessScreen.onScreen,
        comeBack = merge(
            vpnRepository.networkChanges,
            roadsBack(drEndpointResolver),
        ),
    )

    /**
     * When the resolver has no roadGate, roadsBack yields an empty flow, so comeBack is then
     * driven by network changes alone.
     */
    private companion object {
        /** Ключ id последней прочитанной новости. */
        const val LAST_SEEN_KEY = "news_last_seen_id"

        /** Срабатывает на каждую новую дорогу после текущей. */
        fun roadsBack(resolver: DrEndpointResolver) =
            resolver.roadGate?.roadChanges()
                ?.drop(1)
                ?.filterNotNull()
                ?.map {}
                ?: emptyFlow()
    }
    
    /**
     * error is set only on failure and is never reset by copy; only a successful load or refresh
     * clears it, by building a fresh state.
     */
    data class NewsUiState(
        val news: List<NewsItem> = emptyList(),
        val isLoading: Boolean = true,
        val isRefreshing: Boolean = false,
        val error: String? = null,
        val unreadCount: Int = 0
    )

    /**
     * Holds the single retry loop so that repeated failures do not start parallel loops.
     */
    private var retryJob: Job? = null

    private val _state = MutableStateFlow(NewsUiState())
    val state: StateFlow<NewsUiState> = _state.asStateFlow()
    
    private val importantShownKey = "news_important_shown_ids"
    
    init {
        // The first load starts on construction, so state leaves its initial isLoading = true as
        // soon as this attempt ends.
        loadNews()
    }
    
    fun loadNews() {
        viewModelScope.launch {
            if (!load()) retryUntilLoaded()
        }
    }

    /** Одна попытка: true — новости загружены, false — ошибка (уже выставлена
     * в состояние). CancellationException пробрасывается дальше. */
    private suspend fun load(): Boolean {
        return try {
            val response = fetch()
            val lastSeenId = lastSeen()
            // Unread means an id above the stored mark: with ids 3, 5 and 7 and a last-seen id of
            // 5, unread is 1.
            val unread = response.news.count { it.id > lastSeenId }
            _state.value = NewsUiState(
                news = response.news,
                isLoading = false,
                unreadCount = unread
            )
            true
        } catch (e: CancellationException) {
            // Отмена корутины — не неудачная попытка, пробрасываем
            throw e
        } catch (e: Exception) {
            // copy keeps the previous news list, so a failed reload leaves already loaded items
            // visible together with the error.
            _state.value = _state.value.copy(
                isLoading = false,
                error = "Не удалось загрузить новости"
            )
            false
        }
    }

    /** Повторяет загрузку, пока она не удастся; второй цикл не запускается. */
    private fun retryUntilLoaded() {
        if (retryJob?.isActive == true) return
        retryJob = viewModelScope.launch {
            var attempt = 0
            while (true) {
                // The attempt counter starts at 1 and grows by one per loop, so each pause is
                // computed from the number of the attempt that follows it.
                val pause = FirstRun.pauseMs(++attempt)
                // The loop suspends here until FirstRun releases it, given the pause, the
                // screen-visibility flow and the comeBack events. Only then does it try again.
                FirstRun.nextTurn(pause, onScreen, comeBack)
                // Only a successful load ends the loop; a failure simply goes around for the next
                // pause.
                if (load()) return@launch
            }
        }
    }
    
    fun refresh() {
        // isRefreshing is raised right away, before the coroutine starts, so the indicator shows
        // with no delay.
        _state.value = _state.value.copy(isRefreshing = true)
        viewModelScope.launch {
            try {
                val response = fetch()
                val lastSeenId = lastSeen()
                val unread = response.news.count { it.id > lastSeenId }
                _state.value = NewsUiState(
                    news = response.news,
                    isLoading = false,
                    isRefreshing = false,
                    unreadCount = unread
                )
            } catch (e: Exception) {
                _state.value = _state.value.copy(
                    isRefreshing = false,
                    error = "Не удалось обновить"
                )
            }
        }
    }
    
    fun markAllRead() {
        // On an empty list maxOfOrNull gives null, and then neither the stored mark nor
        // unreadCount changes.
        val maxId = _state.value.news.maxOfOrNull { it.id }
        if (maxId != null) {
            // Storing the highest id makes every current item count as read. Only items with a
            // greater id will count as unread after the next load.
            MmkvManager.encodeSettings(LAST_SEEN_KEY, maxId)
            _state.value = _state.value.copy(unreadCount = 0)
        }
    }
    
    fun getUnshownImportantNews(): List<NewsItem> {
        // Ids are stored as one comma-separated string; pieces that do not parse as Int are
        // dropped, and a missing key gives an empty list.
        val shownIds = MmkvManager.decodeSettingsString(importantShownKey)
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?: emptyList()
        
        return _state.value.news.filter { 
            // Only items whose priority is exactly "important" qualify.
            it.priority == "important" && it.id !in shownIds 
        }
    }
    
    fun markImportantShown(id: Int) {
        val shownIds = MmkvManager.decodeSettingsString(importantShownKey)
            ?.split(",")
            ?.mapNotNull { it.trim().toIntOrNull() }
            ?.toMutableList()
            ?: mutableListOf()
        
        // The id is appended without checking whether it is already in the list.
        shownIds.add(id)
        MmkvManager.encodeSettings(importantShownKey, shownIds.joinToString(","))
    }
}
