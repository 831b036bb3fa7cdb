package ru.valvotra.vpn.ui.compose.viewmodel

import dagger.hilt.android.lifecycle.HiltViewModel
import ru.valvotra.vpn.chat.OutboxNotSaved
import ru.valvotra.vpn.data.net.ServerRefusal
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Mutex
import ru.valvotra.vpn.chat.ChatKit
import ru.valvotra.vpn.chat.Delivery
import ru.valvotra.vpn.chat.OutboxEntry
import ru.valvotra.vpn.chat.OutboxKind
import ru.valvotra.vpn.chat.OutboxState
import ru.valvotra.vpn.chat.TelegramLast
import ru.valvotra.vpn.data.model.SupportEffectDto
import ru.valvotra.vpn.data.model.SupportMessage
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.domain.dr.DrModeHeaderState
import ru.valvotra.vpn.domain.dr.DrServiceMode
import ru.valvotra.vpn.ui.compose.components.support.fx.MemoryShownEffects
import ru.valvotra.vpn.ui.compose.components.support.fx.ShownEffects
import ru.valvotra.vpn.ui.compose.components.support.fx.SupportEffectPlay
import ru.valvotra.vpn.ui.compose.components.support.fx.SupportEffects

/**
 * Текст ошибки медиа для пользователя: сообщение [MediaTooLarge] или [OutboxNotSaved],
 * иначе причина отказа от [ServerRefusal].
 */
fun supportMediaError(e: Throwable): String =
    (e as? MediaTooLarge)?.message
        ?: (e as? OutboxNotSaved)?.message
        ?: ServerRefusal.humanReason(e)

@HiltViewModel
class SupportViewModel @Inject constructor(
    private val apiRepository: ApiRepository,
    // The current mode decides which poll cursor is used.
    private val drModeHeaderState: DrModeHeaderState,
    internal val chat: ChatKit,
    // Ids of effects already shown, so that one effect is not played again.
    private val shownEffects: ShownEffects = MemoryShownEffects(),
) : ViewModel() {

    // Entries being written to the outbox. They are shown in the pending feed
    // until the outbox itself has them.
    private var saving: List<OutboxEntry> = emptyList()
    internal val saveOrder = Mutex()

    // A message still on this phone, shown at the bottom of the feed until its
    // server copy arrives. refusal non-null means the server turned it away and
    // the reason is shown instead.
    data class PendingMessage(
        val clientMsgUuid: String,
        val text: String,
        val isMedia: Boolean,
        val refusal: String? = null,
    )

    data class SupportUiState(
        val messages: List<SupportMessage> = emptyList(),
        val pending: List<PendingMessage> = emptyList(),
        val isLoading: Boolean = false,
        val isLoadingHistory: Boolean = false,
        val hasMoreHistory: Boolean = true,
        val isUploading: Boolean = false,
        val selectedMediaUri: Uri? = null,
        val error: String? = null,
        val showTelegramFallback: Boolean = false,
        // Set when the last load or poll failed.
        val chatDegraded: Boolean = false,
        val effect: SupportEffectPlay? = null,
    )

    // The signature of what was last written to disk, so an unchanged list is
    // not written again.
    private var savedSignature: Pair<Int, Long>? = null

    internal val _state = MutableStateFlow(SupportUiState())
    val state: StateFlow<SupportUiState> = _state.asStateFlow()

    private var pollingJob: Job? = null

    private companion object {
        const val POLL_INTERVAL_MS = 4000L
        // Ids from here up are local synthetic ones and are skipped by the
        // cursor outside the DR mode.
        const val DR_SYNTH_ID_FLOOR = 1_000_000_000L
        const val CLIENT = "client"
    }

    init {
        // The copy on disk is shown before the server has answered, so an
        // offline open does not show a blank thread.
        viewModelScope.launch {
            // A failed read counts as an empty copy.
            val stored = try {
                withContext(chat.io) { chat.history.read() }
            } catch (e: CancellationException) {
                // Cancellation is passed on and not turned into an empty copy.
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            if (stored.isEmpty()) return@launch
            // The disk copy counts as already saved, so it is not written back unchanged.
            savedSignature = signatureOf(stored)
            // If a server page arrived first, the disk copy still goes first, and on a shared id
            // its version is kept.
            _state.update { it.copy(messages = combine(stored, it.messages)) }
        }
        // The pending feed follows the outbox.
        viewModelScope.launch {
            chat.outbox.entries.collect { showQueue() }
        }
        viewModelScope.launch {
            chat.outbox.delivered.collect { applyDeliveries(it) }
        }
        viewModelScope.launch {
            chat.outbox.problem.collect(ProblemCollector(this@SupportViewModel))
        }
    }

    fun loadMessages() {
        // Queued messages are kicked before the load, so they do not wait for it.
        chat.outbox.kick(force = true)

        viewModelScope.launch {
            // An empty thread gets a full first page. Otherwise only newer messages are polled.
            if (_state.value.messages.isEmpty()) {
                _state.update { it.copy(isLoading = true) }
                try {
                    val response = apiRepository.supportMessages(afterId = null, beforeId = null, limit = 50)
                    _state.update { 
                        // Messages already shown (e.g. from the disk copy) are kept,
                        // the server page adds only what is missing.
                        it.copy(
                            messages = combine(it.messages, response.messages),
                            isLoading = false,
                            hasMoreHistory = response.hasMore,
                            error = null,
                            chatDegraded = false
                        )
                    }
                    saveCopy()
                    takeEffects(response.effects)
                    chat.outbox.kick(force = false)
                } catch (e: CancellationException) {
                    // isLoading is reset before cancellation goes on, so the spinner does not
                    // stay.
                    _state.update { it.copy(isLoading = false) }
                    throw e
                } catch (e: Exception) {
                    _state.update { 
                        it.copy(
                            isLoading = false,
                            error = ServerRefusal.humanReason(e),
                            chatDegraded = true
                        )
                    }
                }
            } else {
                pollNewMessages()
            }
            refreshTelegram()
        }
    }

    /*
     * Support history paging.
     */
    fun loadHistory() {
        val current = _state.value
        if (current.isLoadingHistory || !current.hasMoreHistory) return

        // The first message is taken as the oldest, so the list is kept oldest first. With no
        // messages there is nothing to page back from.
        val oldestId = current.messages.firstOrNull()?.id ?: return
        
        viewModelScope.launch {
            _state.update { it.copy(isLoadingHistory = true) }
            try {
                val response = apiRepository.supportMessages(beforeId = oldestId, limit = 50)
                _state.update { 
                    // The server page may overlap what is already shown, so each
                    // message goes in once.
                    val have = it.messages.map { m -> m.id }.toSet()
                    val older = response.messages.filter { m -> m.id !in have }
                    it.copy(
                        messages = older + it.messages,
                        isLoadingHistory = false,
                        hasMoreHistory = response.hasMore
                    )
                }
                saveCopy()
            } catch (e: CancellationException) {
                _state.update { it.copy(isLoadingHistory = false) }
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(isLoadingHistory = false) }
            }
        }
    }

    /**
     * The trimmed text goes to the outbox; blank text is dropped.
     */
    fun sendMessage(text: String, onNotSaved: () -> Unit = {}) {
        val trimmed = text.trim()
        if (trimmed.isEmpty()) return
        queue(chat.outbox.record(OutboxKind.TEXT, trimmed), onNotSaved)
    }

    /**
     * A quick reply goes to the outbox like a text, under its question id.
     */
    fun sendQuickReply(questionId: String, label: String = questionId) {
        queue(chat.outbox.record(OutboxKind.QUICK, questionId, label)) { }
    }

    /**
     * Shows the entry at once and writes it to the outbox. If the write fails,
     * the reason is shown and onNotSaved is called; otherwise the outbox is kicked.
     */
    private fun queue(entry: OutboxEntry, onNotSaved: () -> Unit) {
        // The entry joins saving before showQueue, so it shows at once, before the write to the
        // outbox ends.
        saving = saving + entry
        showQueue()
        viewModelScope.launch {
            val saved = try {
                // The write is not cancelled together with the screen.
                withContext(NonCancellable) { saveOutboxEntry(entry) }
                true
            } catch (problem: OutboxNotSaved) {
                _state.update { it.copy(error = problem.message) }
                false
            } finally {
                // Runs on success and on any failure. After a successful write the outbox itself
                // lists the entry, so it stays in the feed.
                saving = saving - entry
            }
            showQueue()
            if (saved) chat.outbox.kick(force = true) else onNotSaved()
        }
    }

    fun selectMedia(uri: Uri) {
        _state.update { it.copy(selectedMediaUri = uri) }
    }

    fun cancelMedia() {
        _state.update { it.copy(selectedMediaUri = null) }
    }

    /**
     * Sends media without going through the selected media field.
     */
    fun sendMediaDirect(context: Context, uri: Uri, text: String?) {
        // The application context is kept, so the coroutine does not hold on to the screen.
        val app = context.applicationContext
        viewModelScope.launch {
            _state.update { it.copy(isUploading = true) }
            try {
                queueMedia(app, uri, text)
                _state.update { it.copy(isUploading = false) }
            } catch (e: CancellationException) {
                _state.update { it.copy(isUploading = false) }
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(isUploading = false, error = supportMediaError(e)) }
            }
        }
    }

    fun sendMedia(context: Context, text: String?) {
        val uri = _state.value.selectedMediaUri ?: return
        val app = context.applicationContext
        viewModelScope.launch {
            // The selection is cleared as the send starts, so it is gone whether the send works or
            // fails.
            _state.update { it.copy(isUploading = true, selectedMediaUri = null) }
            try {
                queueMedia(app, uri, text)
                _state.update { it.copy(isUploading = false) }
            } catch (e: CancellationException) {
                _state.update { it.copy(isUploading = false) }
                throw e
            } catch (e: Exception) {
                _state.update { it.copy(isUploading = false, error = supportMediaError(e)) }
            }
        }
    }

    /** Prepares the file on the io dispatcher and puts it into the outbox. */
    private suspend fun queueMedia(context: Context, uri: Uri, text: String?) {
        // A null text is sent as an empty draft.
        val draftText = (text ?: "").trim()
        withContext(chat.io) {
            chat.outbox.enqueueMedia(draftText) { file -> prepareMedia(context, uri, file) }
        }
        showQueue()
        chat.outbox.kick(force = true)
    }

    /**
     * Writes the media to [out] and returns its mime type. Video is copied as is, up to
     * 50 MB, and a partial file is removed on failure. Photos are scaled down to 1920 px
     * on the long side and re-encoded as JPEG; what cannot be decoded is copied unchanged.
     */
    internal fun prepareMedia(context: Context, uri: Uri, out: File): String {
        val resolver = context.contentResolver
        // A uri with no known type is handled as a photo.
        val type = resolver.getType(uri) ?: "image/jpeg"
        if (type.startsWith("video")) {
            val input = resolver.openInputStream(uri) ?: throw IOException("the video is not readable")
            try {
                input.use { stream ->
                    FileOutputStream(out).use { sink ->
                        val buffer = ByteArray(8192)
                        var total = 0L
                        while (true) {
                            val read = stream.read(buffer)
                            if (read == -1) break
                            total += read
                            // 52_428_800 is 50 × 1024 × 1024 bytes. The check runs before the
                            // chunk is written, so a video of exactly 50 MB passes, and one byte
                            // more stops the copy.
                            if (total > 52_428_800L) {
                                throw MediaTooLarge("Видео слишком большое (макс. 50 МБ)")
                            }
                            sink.write(buffer, 0, read)
                        }
                    }
                }
            } catch (e: Exception) {
                // Any failure, MediaTooLarge too, removes the partial file before the error goes
                // on.
                out.delete()
                throw e
            }
            return type
        }
        // Decoding uses up the first stream, so a second one is opened for the raw copy. A null
        // bitmap means the data could not be decoded as an image.
        val decoded = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
        if (decoded == null) {
            val input = resolver.openInputStream(uri) ?: throw IOException("the photo is not readable")
            input.use { stream -> FileOutputStream(out).use { stream.copyTo(it) } }
            return type
        }
        // A 4000×3000 photo gives scale 1920 / 4000 = 0.48 and becomes 1920×1440. A 1000×800 photo
        // gives 1.92, is kept at its size and is still re-encoded as JPEG.
        val scale = 1920f / maxOf(decoded.width, decoded.height)
        val bitmap = if (scale < 1f) {
            Bitmap.createScaledBitmap(decoded, (decoded.width * scale).toInt(), (decoded.height * scale).toInt(), true)
        } else {
            decoded
        }
        FileOutputStream(out).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 80, it) }
        return "image/jpeg"
    }

    fun markRead() {
        viewModelScope.launch {
            try {
                apiRepository.supportMarkRead()
            } catch (e: Exception) {
                // Ignore
            }
        }
    }

    private suspend fun pollNewMessages() {
        try {
            val response = apiRepository.supportMessages(afterId = pollAfterId(), limit = 50)
            _state.update { state ->
                // Only messages not shown yet are appended.
                val know = state.messages.map { it.id }.toSet()
                val fresh = response.messages.filter { it.id !in know }
                state.copy(
                    messages = state.messages + fresh,
                    error = null,
                    chatDegraded = false
                )
            }
            saveCopy()
            takeEffects(response.effects)
            chat.outbox.kick(force = false)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            _state.update { it.copy(chatDegraded = true) }
        }
    }

    // In the DR mode the cursor is the largest id shown; otherwise ids from
    // DR_SYNTH_ID_FLOOR up are synthetic and are left out.
    private fun pollAfterId(): Long? {
        val list = _state.value.messages
        val dr = drModeHeaderState.mode.value == DrServiceMode.DR
        // With ids [5, 7, 1_000_000_003] the cursor is 1_000_000_003 in the DR mode and 7
        // otherwise. An empty list gives null.
        return if (dr) list.maxOfOrNull { it.id }
        else list.map { it.id }.filter { it < DR_SYNTH_ID_FLOOR }.maxOrNull()
    }

    /**
     * Plays at most one effect of the batch and remembers the server ids of all
     * of them, so that they do not come again on the next poll.
     */
    private fun takeEffects(effects: List<SupportEffectDto>) {
        if (effects.isEmpty()) return
        // The pick runs before the batch's ids are added, so the batch does not hide its own
        // effects from the pick.
        val play = SupportEffects.pick(effects, shownEffects)
        // Only server ids are remembered.
        shownEffects.add(effects.map { it.id }.filter { m -> m > 0 })
        if (play != null) _state.update { it.copy(effect = play) }
    }

    /**
     * Called by the UI when an effect has finished playing.
     */
    fun effectFinished(id: Long) {
        // Only the effect with this id is cleared, so a late callback from an earlier effect does
        // not remove a newer one.
        _state.update { if (it.effect?.id == id) it.copy(effect = null) else it }
    }

    fun startPolling() {
        // The old loop is cancelled first, so only one poll loop runs.
        pollingJob?.cancel()
        pollingJob = viewModelScope.launch {
            while (isActive) {
                // The delay comes first, so the first poll is 4 s after the start. loadMessages
                // covers the load at once.
                delay(POLL_INTERVAL_MS)
                // Polls only while a road is worth it; the Telegram offer is
                // refreshed on every tick.
                if (chat.roads.worthPolling()) pollNewMessages()
                refreshTelegram()
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
        // An effect is not left standing once polling stops.
        _state.update { if (it.effect != null) it.copy(effect = null) else it }
    }

    override fun onCleared() {
        super.onCleared()
        stopPolling()
    }

    /**
     * Rebuilds the pending feed from the outbox and the entries still being saved.
     */
    private fun showQueue() = _state.update { it.copy(pending = pendingFeed(chat.outbox.entries.value)) }

    private fun pendingOf(entry: OutboxEntry) =
        PendingMessage(entry.clientMsgUuid, entry.shown, entry.kind == OutboxKind.MEDIA, entry.reason.takeIf { entry.state == OutboxState.FAILED })

    // An entry already in the outbox replaces the same entry still being saved,
    // so it is not shown twice.
    internal fun pendingFeed(entries: List<OutboxEntry>): List<PendingMessage> {
        val onRoad = entries.map { it.clientMsgUuid }.toSet()
        // Outbox entries come first, then the ones still being saved, in the order they were
        // queued.
        return (entries + saving.filter { it.clientMsgUuid !in onRoad }).map(::pendingOf)
    }

    // The state is updated only when the Telegram offer changes.
    internal fun refreshTelegram() {
        val show = TelegramLast.offered(
            chat.roads.everyRoadDead(),
            chat.outbox.oldestWaitingSince(),
            chat.clock.invoke(),
        )
        if (_state.value.showTelegramFallback != show) {
            _state.update { it.copy(showTelegramFallback = show) }
        }
    }

    // Keeps older as it is and appends the messages of newer it does not have yet.
    private fun combine(older: List<SupportMessage>, newer: List<SupportMessage>): List<SupportMessage> {
        val known = older.map { it.id }.toSet()
        // Older ids [1, 2] and newer [2, 3] give [1, 2, 3], with message 2 taken from older.
        return older + newer.filter { it.id !in known }
    }

    /**
     * Applies the deliveries not applied yet: each delivered message replaces the
     * message with the same id or is appended.
     */
    internal fun applyDeliveries(deliveries: List<Delivery>) {
        // A delivery list can repeat ones already applied. Only seq above appliedDelivery goes in,
        // so a replayed list changes nothing.
        val fresh = deliveries.filter { it.seq > appliedDelivery }
        if (fresh.isEmpty()) return
        appliedDelivery = fresh.maxOf { it.seq }
        _state.update { state ->
            var items = state.messages
            for (delivery in fresh) {
                for (incoming in delivery.messages) {
                    // The client's own message keeps the uuid of its delivery.
                    val message = if (incoming.senderType == "client")
                        incoming.copy(clientMsgUuid = delivery.clientMsgUuid)
                    else incoming
                    // A delivered message that a poll already brought in is replaced in place,
                    // keeping its position, not added a second time.
                    val i = items.indexOfFirst { it.id == message.id }
                    items = if (i >= 0) items.toMutableList().also { it[i] = message }
                    else items + message
                }
            }
            state.copy(messages = items, error = null)
        }
        saveCopy()
    }

    // The highest delivery seq already applied.
    private var appliedDelivery: Long = 0

    private fun saveCopy() {
        val current = _state.value.messages
        val signature = signatureOf(current)
        if (signature == savedSignature) return
        // The signature is set before the write starts, so a second call with the same list
        // launches no second write.
        savedSignature = signature
        // Written on the io dispatcher; a failed write is ignored.
        viewModelScope.launch(chat.io) {
            // current was read before the launch, so the write stores the list as it was at this
            // call.
            runCatching { chat.history.write(current) }
        }
    }

    // Size and last id: enough to tell whether the list changed since the last write.
    private fun signatureOf(messages: List<SupportMessage>) = messages.size to (messages.lastOrNull()?.id ?: 0L)
}
