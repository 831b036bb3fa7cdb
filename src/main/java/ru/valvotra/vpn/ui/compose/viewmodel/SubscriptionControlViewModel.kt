package ru.valvotra.vpn.ui.compose.viewmodel

import dagger.hilt.android.lifecycle.HiltViewModel
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import javax.inject.Inject
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import retrofit2.HttpException
import ru.valvotra.vpn.data.model.MeResponse
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.net.ServerRefusal
import ru.valvotra.vpn.data.repository.ApiRepository
import ru.valvotra.vpn.data.repository.MemoryProfilePrivateStore
import ru.valvotra.vpn.data.repository.MemorySeatsSnapshotStore
import ru.valvotra.vpn.data.repository.NoProfileIdentity
import ru.valvotra.vpn.data.repository.ProfileIdentity
import ru.valvotra.vpn.data.repository.ProfilePrivateStore
import ru.valvotra.vpn.data.repository.SeatsSnapshotStore
import ru.valvotra.vpn.ui.compose.subscription.GiftNote
import ru.valvotra.vpn.ui.compose.subscription.ProgramPlace
import ru.valvotra.vpn.ui.compose.subscription.Seat
import ru.valvotra.vpn.ui.compose.subscription.SeatsView
import ru.valvotra.vpn.ui.compose.subscription.buildSeats
import ru.valvotra.vpn.ui.compose.subscription.decodeSeatsSnapshot
import ru.valvotra.vpn.ui.compose.subscription.devicesCeilingOf
import ru.valvotra.vpn.ui.compose.subscription.seatsFromPrivate
import ru.valvotra.vpn.ui.compose.subscription.seatsToPrivate
import ru.valvotra.vpn.ui.compose.subscription.slotActionOf

private const val GIFT_DONE = "Отвязано — место освобождено."

private const val GIFT_NO_ANSWER = "Ответ не пришёл — список обновлён."

/**
 * These two are snake_case codes, unlike the Russian user messages around them.
 */
private const val GIFT_MANUAL_REVIEW = "manual_review"

private const val GIFT_PREVIEW_CHANGED = "preview_changed"

private const val SEATS_NOT_REFRESHED = "Не удалось обновить места — попробуем ещё раз сами"

private const val SEATS_RETRY_CAP = 20

private const val SEATS_REFRESHING = "Обновляем места…"

/** Загрузка пришла из кэша, а не от сервера. */
const val CACHED_LOAD = -1

/**
 * View-model of the subscription control screen: seats, payment methods,
 * payment history and the unlink / primary-method actions on them.
 */
@HiltViewModel
class SubscriptionControlViewModel @Inject constructor(
    private val repository: ApiRepository,
    // Test seams only: injected stores and the profile identity.
    private val seatsStore: SeatsSnapshotStore = MemorySeatsSnapshotStore(),
    private val privateStore: ProfilePrivateStore = MemoryProfilePrivateStore(),
    private val identity: ProfileIdentity = NoProfileIdentity,
    // Test seam: injected wall+mono clock.
    private val clock: ProfileClock = SystemProfileClock,
) : ViewModel() {
    /**
     * Owner the private snapshots are bound to; a cached owner id of 0 or
     * less never enters the binding.
     */
    private var owner: Long? = identity.cachedOwner()
        ?.takeIf { it > 0L }

    /** Sequence of the /me answer already live when this view-model was created. */
    internal val bornSeq = identity.liveMe.value?.seq ?: 0
    private val refreshGate = ProfileRefreshGate()
    /**
     * The private cache is tried first, then the shared snapshot store. The latter is cleared once
     * a private seats write succeeds.
     */
    private val _seats = MutableStateFlow<SeatsView?>(
        readPrivate(privateStore, "seats", 2, owner, clock.wallMs(), ::seatsFromPrivate)
            ?: decodeSeatsSnapshot(seatsStore.read()),
    )
    val seats: StateFlow<SeatsView?> = _seats.asStateFlow()

    // The seats read currently in flight.
    private var seatsJob: Job? = null

    // Seats key of the last /me; a new key asks for a fresh seats read.
    private var seatsKey: Pair<Int, Int>? = null

    // Monotonic time of the last accepted /share-code answer.
    private var seatsAnsweredAt: Long? = null

    // The last /share-code answer was a refusal, not a network failure.
    private var seatsRefused = false

    // Bumped on every owner change; answers started under an older value are dropped.
    private var ownerGen = 0
    private val _methods = MutableStateFlow<MethodsState>(
        readPrivate(privateStore, "methods", 1, owner, clock.wallMs(), ::methodsFromPrivate)
            ?.let { MethodsState.Loaded(it, refreshing = true, load = -1) }
            ?: MethodsState.Loading,
    )
    val methods: StateFlow<MethodsState> = _methods.asStateFlow()

    // Progress or failure note of a seats refresh, null when none.
    private val _seatsNote = MutableStateFlow<String?>(null)
    val seatsNote: StateFlow<String?> = _seatsNote.asStateFlow()

    // Payment history, opened from the private cache when one is stored.
    private val _history = MutableStateFlow<HistoryState>(
        readPrivate(privateStore, "history", 1, owner, clock.wallMs(), ::historyFromPrivate)
            ?.let { HistoryState.Loaded(it, refreshing = true) }
            ?: HistoryState.Loading,
    )
    val history: StateFlow<HistoryState> = _history.asStateFlow()

    // Whether a fresh history answer landed since the current owner bind.
    private val historyRead = FreshRead(clock)

    private val _unlinkingId = MutableStateFlow<Int?>(null)

    /** Id of the payment method being deleted (null — nothing in flight). */
    val unlinkingId: StateFlow<Int?> = _unlinkingId.asStateFlow()

    // Delete-failure message for the dialog, null when closed or nothing to show.
    private val _unlinkError = MutableStateFlow<String?>(null)

    /** Payment-method delete error, shown in the dialog. */
    val unlinkError: StateFlow<String?> = _unlinkError.asStateFlow()

    /**
     * Price hint for the slot action of the current seats block; `null` when
     * there is no slot action or the quote has not been loaded.
     */
    private val _slotFromPrice = MutableStateFlow<Int?>(null)
    val slotFromPrice: StateFlow<Int?> = _slotFromPrice.asStateFlow()

    /** Id of the device being unlinked (null — nothing in flight). */
    private val _unlinkingDeviceId = MutableStateFlow<Int?>(null)
    val unlinkingDeviceId: StateFlow<Int?> = _unlinkingDeviceId.asStateFlow()

    // Failure reason of a device or program unlink, null — nothing to show.
    private val _deviceUnlinkError = MutableStateFlow<String?>(null)
    val deviceUnlinkError: StateFlow<String?> = _deviceUnlinkError.asStateFlow()

    private val _unlinkingProgramId = MutableStateFlow<Int?>(null)
    /** Program id being unlinked (null — nothing in flight). */
    val unlinkingProgramId: StateFlow<Int?> = _unlinkingProgramId.asStateFlow()

    // Devices ceiling taken from /me; 10 until the first answer.
    private var devicesMax: Int = 10

    // Id of the gift being revoked (null — nothing in flight).
    private val _unlinkingGiftId = MutableStateFlow<Int?>(null)
    val unlinkingGiftId: StateFlow<Int?> = _unlinkingGiftId.asStateFlow()

    // Result note of a gift revoke or an unlink message from the server.
    private val _giftNote = MutableStateFlow<GiftNote?>(null)
    val giftNote: StateFlow<GiftNote?> = _giftNote.asStateFlow()

    /**
     * The generation is passed as a lambda so the relink helper always reads the current value,
     * not the one at construction.
     */
    val relink = ProgramRelink(
        scope = viewModelScope,
        repository = repository,
        seats = _seats,
        note = _giftNote,
        owner = { ownerGen },
        reread = { fetchSeats() },
    )

    // Reason of a primary-switch refusal — null when none.
    private val _primaryError = MutableStateFlow<String?>(null)
    val primaryError: StateFlow<String?> = _primaryError.asStateFlow()

    // Id of the card whose primary switch is awaiting the answer.
    private val _settingPrimaryId = MutableStateFlow<Int?>(null)
    val settingPrimaryId: StateFlow<Int?> = _settingPrimaryId.asStateFlow()

    // Id of the card shown as primary while the switch is in flight, null otherwise.
    private val _optimisticPrimaryId = MutableStateFlow<Int?>(null)
    val optimisticPrimaryId: StateFlow<Int?> = _optimisticPrimaryId.asStateFlow()

    // Payment-method load counters: only the newest started load is applied.
    private var methodLoads = 0
    private var appliedLoad = 0

    // History's own load counters.
    private var historyLoads = 0
    private var appliedHistory = 0

    // Follows the live /me answers for the whole life of the view-model.
    init {
        viewModelScope.launch {
            identity.liveMe.collect { live ->
                if (live == null) return@collect
                onLiveMe(live.me)
            }
        }
    }

    /** Starts a seats read; a rerun asked during it follows once it finishes. */
    fun loadSeats() {
        // seatsAgain is checked only after the read ends, so any number of rerun requests made
        // during it collapse into one rerun.
        seatsJob = viewModelScope.launch {
            fetchSeats()
            if (seatsAgain) {
                seatsAgain = false
                loadSeats()
            }
        }
    }

    /**
     * Screen entry: reads seats unless a read is running or a fresh block
     * was answered less than 30 seconds ago.
     */
    fun seatsOnEntry() {
        val job = seatsJob
        if (job != null && job.isActive) return

        val answeredAt = seatsAnsweredAt
        val current = _seats.value
        // Seats opened from cache have no answer time, so they are always re-read. Example:
        // answered at mono 100_000 ms, an entry at 125_000 (25 s) is skipped and one at 131_000
        // reloads.
        if (current != null && !current.stale && answeredAt != null &&
            clock.monoMs() - answeredAt < 30_000L
        ) {
            return
        }
        loadSeats()
    }

    // A rerun was requested while a seats read was running.
    private var seatsAgain = false

    /** Takes the start screen's methods, only before any own load and owner change. */
    fun acceptStartMethods(methods: List<PaymentMethod>) {
        // A nonzero load counter means an own load already took a sequence number. A nonzero
        // generation means the owner changed, so the start screen's list may belong to the
        // previous one.
        if (methodLoads != 0 || ownerGen != 0) return

        // The list takes a sequence number like a load, so any later fetchMethods (higher seq)
        // replaces it.
        val seq = ++methodLoads
        appliedLoad = seq
        val active = methods.filter { it.isActive }
        _methods.value = MethodsState.Loaded(active, load = seq)
        persistMethods(active)
    }

    /** Page came to the foreground; returns the refresh gate's verdict. */
    fun onForeground(): Boolean = refreshGate.onForeground(clock.monoMs())

    /**
     * With a read running, `again` queues one rerun and false drops the request. Otherwise a read
     * starts now.
     */
    private fun requestSeats(again: Boolean) {
        val job = seatsJob
        if (job != null && job.isActive) {
            if (again) seatsAgain = true
            return
        }
        loadSeats()
    }

    /**
     * Unlike requestSeats, a call during a running read is dropped and never queued.
     */
    private fun refreshSeats() {
        val job = seatsJob
        if (job != null && job.isActive) return
        loadSeats()
    }

    fun refreshStaleSeats() {
        _seatsNote.value = "Обновляем места…"
        refreshSeats()
    }

    // Turns a shown progress note into a failure note.
    private fun seatsNotRefreshed() {
        // Only a visible progress note becomes a failure note, so background refreshes stay
        // silent.
        if (_seatsNote.value != null) {
            _seatsNote.value = "Не удалось обновить места — попробуем ещё раз сами"
        }
    }

    private suspend fun fetchSeats() {
        val generation = ownerGen
        try {
            val response = repository.shareCode()
            // The owner changed while the request was in flight, so nothing from this answer is
            // applied.
            if (generation != ownerGen) return
            // Only an error-free answer with at least one used seat and a limit of at least 1
            // counts as a block. Anything else is a refusal, which also ends keepSeatsFresh.
            if (response.error == null && response.devicesLimit >= 1 && response.devicesUsed >= 1) {
                val view = buildSeats(
                    response.sharedDevices,
                    response.devicesUsed,
                    response.devicesLimit,
                    devicesMax,
                    response.unlinkedPrograms,
                )
                _seats.value = view
                seatsRefused = false
                _seatsNote.value = null
                seatsAnsweredAt = clock.monoMs()
                persistSeats(view)
                // Awaited, so the seats job stays active until the quote lands and a new entry
                // cannot start a second read meanwhile.
                loadSlotPriceHint(view)
                return
            }
            // An answer with no error field but unusable counts is logged as an empty body.
            Log.w("SubControlVM", "share-code refused: ${response.error ?: "empty body"}")
            seatsRefused = true
            seatsNotRefreshed()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("SubControlVM", "share-code failed", e)
            if (generation != ownerGen) return
            seatsRefused = false
            seatsNotRefreshed()
        }
    }

    /**
     * Keeps re-reading seats (up to 20 retries) until the block is fresh or
     * the server refused it.
     */
    suspend fun keepSeatsFresh() {
        var attempt = 0
        while (attempt < 20) {
            // Waits for the read in flight, including its awaited slot quote, so the check below
            // sees that read's result.
            seatsJob?.join()
            val current = _seats.value
            // `&&` binds tighter than `||`: stop when a non-stale block is shown, or when the last
            // answer was a refusal. A network failure keeps retrying.
            if (current != null && !current.stale || seatsRefused) return
            delay(plansRetryDelayMs(attempt))
            attempt++
            refreshSeats()
        }
    }

    /** Reloads the payment methods, keeping a loaded list on screen as refreshing. */
    fun loadMethods() {
        val current = _methods.value
        _methods.value = (current as? MethodsState.Loaded)?.copy(refreshing = true)
            ?: MethodsState.Loading
        _unlinkError.value = null
        viewModelScope.launch { fetchMethods() }
    }

    /** Reloads the payment history, keeping a loaded list on screen as refreshing. */
    fun loadHistory() {
        val current = _history.value
        _history.value = (current as? HistoryState.Loaded)?.copy(refreshing = true)
            ?: HistoryState.Loading
        historyRead.started(viewModelScope.launch { fetchHistory(silentOnFailure = false) })
    }

    /**
     * Reads the payment history. With [silentOnFailure] a failure does not
     * replace the list already shown.
     */
    private suspend fun fetchHistory(silentOnFailure: Boolean) {
        val seq = ++historyLoads
        val generation = ownerGen
        val next = try {
            HistoryState.Loaded(repository.paymentsHistory().payments)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("SubControlVM", "payments history failed", e)
            HistoryState.Failed(humanReason(e))
        }
        if (generation != ownerGen || seq < appliedHistory) return
        // A silent failure leaves the shown history and appliedHistory untouched, and does not
        // mark the read fresh.
        if (silentOnFailure && next is HistoryState.Failed) return
        appliedHistory = seq
        _history.value = next
        if (next is HistoryState.Loaded) {
            // Only a successful answer marks the history fresh and is written to the private
            // cache.
            historyRead.answered()
            writePrivate(
                privateStore, "history", 1, owner, clock.wallMs(), historyToPrivate(next.records),
            )
        }
    }

    /**
     * Deletes a payment method and reloads the list. A repeated tap while a
     * delete or a list refresh is running is ignored.
     */
    fun unlink(id: Int, onUnlinked: () -> Unit = {}) {
        if (_unlinkingId.value != null) return
        // While a list is shown as refreshing, taps are ignored. A cache-opened list starts so
        // until its first load applies.
        if (refreshing()) return
        _unlinkingId.value = id
        _unlinkError.value = null
        viewModelScope.launch {
            try {
                try {
                    repository.deletePaymentMethod(id)
                    fetchMethods()
                    // Runs only after the list reload, and never on a failed delete.
                    onUnlinked()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("SubControlVM", "unlink failed", e)
                    _unlinkError.value = humanReason(e)
                }
            } finally {
                // Clears the in-flight id on success, failure and cancellation alike.
                _unlinkingId.value = null
            }
        }
    }

    /** Closes the payment-method delete-error dialog. */
    fun dismissUnlinkError() {
        _unlinkError.value = null
    }

    /**
     * Loads the price hint for the slot action of [view]; without a slot
     * action the hint is cleared. A failed quote clears the hint too.
     */
    private suspend fun loadSlotPriceHint(view: SeatsView) {
        // Without a slot action the hint is cleared and no quote is requested.
        val action = slotActionOf(view)
        if (action == null) {
            _slotFromPrice.value = null
            return
        }
        val generation = ownerGen
        val price = try {
            repository.slotsQuote(action.target).amountRub
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("SubControlVM", "slot quote hint failed", e)
            null
        }
        // A quote answered for a previous owner is dropped.
        if (generation != ownerGen) return
        _slotFromPrice.value = price
    }

    /**
     * Unlinks a guest device: drops its seat locally, shows a non-empty
     * server message and re-reads the seats. A repeated tap is ignored.
     */
    fun unlinkDevice(id: Int, onUnlinked: () -> Unit = {}) {
        if (_unlinkingDeviceId.value != null) return
        _unlinkingDeviceId.value = id
        _deviceUnlinkError.value = null
        viewModelScope.launch {
            try {
                try {
                    val result = repository.unlinkDevice(id)
                    // The seat goes at once. fetchSeats then replaces the block only if its answer
                    // is accepted.
                    dropSeat { it is Seat.Guest && it.unlinkId == id }
                    result.message?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let { _giftNote.value = GiftNote(it, GiftNote.Kind.DONE) }
                    fetchSeats()
                    onUnlinked()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("SubControlVM", "unlink device failed", e)
                    _deviceUnlinkError.value = humanReason(e)
                }
            } finally {
                _unlinkingDeviceId.value = null
            }
        }
    }

    /**
     * Removes the seats matching [match] from the shown block. With
     * [freesSeat] the used count drops by one (never below 1). Nothing
     * happens when no seat matches.
     */
    private fun dropSeat(
        freesSeat: Boolean = true,
        match: (Seat) -> Boolean,
    ) {
        val current = _seats.value ?: return
        val rest = current.seats.filterNot(match)
        // No match means no state write and no persist.
        if (rest.size == current.seats.size) return
        val next =
            current.copy(
                seats = rest,
                used = if (freesSeat) (current.used - 1).coerceAtLeast(1) else current.used,
            )
        _seats.value = next
        persistSeats(next)
    }

    /**
     * Unlinks a program: drops its seat locally (freeing a seat only for a
     * program placed on a seat), shows a non-empty server message and
     * re-reads the seats. A repeated tap is ignored.
     */
    fun unlinkProgram(id: Int, onUnlinked: () -> Unit = {}) {
        if (_unlinkingProgramId.value != null) return
        _unlinkingProgramId.value = id
        _deviceUnlinkError.value = null
        viewModelScope.launch {
            try {
                try {
                    val result = repository.unlinkProgram(id)
                    val isThis: (Seat) -> Boolean = { it is Seat.Program && it.programId == id }
                    val active =
                        _seats.value?.seats?.firstOrNull(isThis) as? Seat.Program
                    // A program not found in the shown block gives freesSeat false, and dropSeat
                    // finds nothing to remove anyway.
                    dropSeat(freesSeat = active?.place == ProgramPlace.SEAT, match = isThis)
                    result.message?.trim()?.takeIf { it.isNotEmpty() }
                        ?.let { _giftNote.value = GiftNote(it, GiftNote.Kind.DONE) }
                    fetchSeats()
                    onUnlinked()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("SubControlVM", "unlink program failed", e)
                    _deviceUnlinkError.value = ServerRefusal.humanReason(e)
                }
            } finally {
                _unlinkingProgramId.value = null
            }
        }
    }

    fun setDevicesMax(raw: Int?) {
        val next = devicesCeilingOf(raw)
        if (next == devicesMax) return
        devicesMax = next
        // The ceiling is kept even with no block shown, so the next buildSeats uses it.
        val current = _seats.value ?: return
        val updated = current.copy(ceiling = next)
        // The new ceiling is shown but not persisted until the next seats write.
        _seats.value = updated
        // A new ceiling may change the slot action, so its price hint is re-read.
        if (!updated.stale) {
            viewModelScope.launch { loadSlotPriceHint(updated) }
        }
    }

    /** Closes the device / program unlink-error dialog. */
    fun dismissDeviceUnlinkError() {
        _deviceUnlinkError.value = null
    }

    /**
     * Revokes gifted days. Success drops the gift locally and shows the
     * server message; a failure shows the refusal. Either way the seats are
     * re-read. Gifts without an id or left seconds are ignored.
     */
    fun unlinkGift(
        gift: Seat.GiftedDays,
        onUnlinked: () -> Unit = {},
    ) {
        val id = gift.giftId ?: return
        // Both values are required. A gift missing either is ignored with no note and no request.
        val expectCut = gift.leftSeconds ?: return
        if (_unlinkingGiftId.value != null) return
        _unlinkingGiftId.value = id
        // Clears the previous note so only this revoke's result is shown.
        _giftNote.value = null
        viewModelScope.launch {
            try {
                try {
                    val r = repository.revokeGift(id, expectCut)
                    dropSeat { it is Seat.GiftedDays && it.giftId == id }
                    val text =
                        r.message?.trim()?.takeIf { it.isNotEmpty() }
                            ?: "Отвязано — место освобождено."
                    _giftNote.value = GiftNote(text, GiftNote.Kind.DONE)
                    fetchSeats()
                    onUnlinked()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("SubControlVM", "revoke gift failed", e)
                    val refusal = giftRefusal(e)
                    _giftNote.value = refusal
                    fetchSeats()
                    // Without an answer the re-read list is the only truth.
                    if (refusal.kind == GiftNote.Kind.UNKNOWN) onUnlinked()
                }
            } finally {
                _unlinkingGiftId.value = null
            }
        }
    }

    /** Turns a gift-revoke failure into a note: the server message when there is one. */
    private fun giftRefusal(e: Exception): GiftNote =
        (e as? HttpException)?.let { ServerRefusal.serverMessage(it) }?.let {
            // Reached only when the failure is an HTTP error carrying a server message. Otherwise
            // the note is UNKNOWN.
            when (ServerRefusal.refusalCode(e)) {
                "preview_changed" -> GiftNote(it, GiftNote.Kind.CHANGED)
                "manual_review" -> GiftNote(it, GiftNote.Kind.REFUSED, support = true)
                else -> GiftNote(it, GiftNote.Kind.REFUSED)
            }
        } ?: GiftNote("Ответ не пришёл — список обновлён.", GiftNote.Kind.UNKNOWN)

    /** Closes the gift note. */
    fun dismissGiftNote() {
        _giftNote.value = null
    }

    /**
     * Makes a payment method primary and reloads the list. The card is shown
     * as primary while the request runs. A tap on the card already primary,
     * a repeated tap or a tap during a list refresh is ignored.
     */
    fun setPrimaryMethod(
        id: Int,
        onDone: () -> Unit = {},
    ) {
        if (_settingPrimaryId.value != null) return
        if (refreshing()) return
        val current = (_methods.value as? MethodsState.Loaded)?.methods
        // With no loaded list the check finds nothing and the switch proceeds.
        if (current?.firstOrNull { it.id == id }?.isPrimary == true) return
        _settingPrimaryId.value = id
        _primaryError.value = null
        // The card stays shown as primary until the finally block, which runs only after
        // fetchMethods has put the reloaded list in place, so the old primary never flashes back
        // on success. On failure the override is dropped and the list shown before the tap
        // returns.
        _optimisticPrimaryId.value = id
        viewModelScope.launch {
            try {
                repository.setPrimaryPaymentMethod(id)
                fetchMethods()
                onDone()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("SubControlVM", "set primary failed", e)
                _primaryError.value = ServerRefusal.humanReason(e)
            } finally {
                _optimisticPrimaryId.value = null
                _settingPrimaryId.value = null
            }
        }
    }

    /** Closes the primary-switch error banner. */
    fun dismissPrimaryError() {
        _primaryError.value = null
    }

    /** A loaded payment-method list is being refreshed. */
    private fun refreshing(): Boolean =
        (_methods.value as? MethodsState.Loaded)?.refreshing == true

    /**
     * Reads the active payment methods. With [quiet] a failure does not
     * replace the list already shown.
     */
    private suspend fun fetchMethods(quiet: Boolean = false) {
        val seq = ++methodLoads
        val generation = ownerGen
        val next: MethodsState = try {
            MethodsState.Loaded(repository.paymentMethods().methods.filter { it.isActive }, load = seq)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("SubControlVM", "payment-methods failed", e)
            MethodsState.Failed(humanReason(e))
        }
        if (generation != ownerGen) return
        // An older load answering after a newer one was applied is dropped. Equal seq can only be
        // the load itself.
        if (seq < appliedLoad) return
        // A quiet failure leaves both the shown list and appliedLoad untouched.
        if (quiet && next is MethodsState.Failed) return
        appliedLoad = seq
        _methods.value = next
        if (next is MethodsState.Loaded) {
            persistMethods(next.methods)
        }
    }

    private fun humanReason(e: Exception): String = ServerRefusal.humanReason(e)

    private fun persistSeats(view: SeatsView) {
        // The shared snapshot is removed only after the private write succeeded. On failure it
        // stays as the fallback.
        if (writePrivate(privateStore, "seats", 2, owner, clock.wallMs(), seatsToPrivate(view))) {
            seatsStore.clear()
        } else {
            Log.w("SubControlVM", "seats snapshot not stored")
        }
    }

    private fun persistMethods(methods: List<PaymentMethod>): Boolean =
        writePrivate(privateStore, "methods", 1, owner, clock.wallMs(), methodsToPrivate(methods))

    internal fun onLiveMe(me: MeResponse) {
        // A /me answer carrying an error is ignored entirely.
        if (me.error != null) return
        // The owner is bound first, so a switch clears the old state and bumps the generation
        // before any read below starts.
        me.user?.id?.takeIf { it > 0L }?.let { bindOwner(it) }
        setDevicesMax(me.subscription?.devicesMax)
        val key = ownSeatsKey(me.subscription)
        // A missing key never counts as a change, but it still replaces seatsKey. A later key then
        // counts as new.
        val keyChanged = key != null && key != seatsKey
        val refresh = refreshGate.onLiveMe()
        seatsKey = key
        when (refresh) {
            LiveMeRefresh.START, LiveMeRefresh.RETURN -> {
                if (key != null) {
                    // START follows the 30-second entry rule. RETURN queues a rerun only when the
                    // key changed.
                    if (refresh == LiveMeRefresh.START) seatsOnEntry() else requestSeats(keyChanged)
                }
                // History is re-read silently only until a fresh answer lands under the current
                // owner.
                if (!historyRead.fresh()) {
                    historyRead.started(viewModelScope.launch { fetchHistory(true) })
                }
                if (refresh == LiveMeRefresh.RETURN) {
                    viewModelScope.launch { fetchMethods(quiet = true) }
                }
            }
            // Without a gate verdict, only a changed key triggers a seats read, with a queued
            // rerun.
            null -> if (keyChanged) requestSeats(true)
        }
    }

    private fun bindOwner(id: Long) {
        val old = owner
        if (old == id) return
        owner = id
        // Private snapshots of any other owner are removed.
        keepOnlyOwner(privateStore, id)
        if (old == null) return // first bind on a cold start — nothing to invalidate
        // Answers started before this point now fail their generation check.
        ownerGen++
        // Nothing of the previous owner stays on screen.
        _seats.value = null
        _seatsNote.value = null
        _slotFromPrice.value = null
        _giftNote.value = null
        _deviceUnlinkError.value = null
        seatsAnsweredAt = null
        seatsRefused = false
        seatsKey = null
        _methods.value = MethodsState.Loading
        _unlinkError.value = null
        _primaryError.value = null
        _history.value = HistoryState.Loading
        // With history no longer fresh, the next live /me re-reads it.
        historyRead.forget()
    }

}
