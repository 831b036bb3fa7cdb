package ru.valvotra.vpn.chat

import androidx.annotation.VisibleForTesting
import java.io.File
import java.io.IOException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json

/**
 * A persistent queue of outgoing chat messages.
 *
 * [enqueue] returns once the entry is on disk. Sending, backing off, draining on reconnect and
 * the hold all live in here.
 *
 * Concurrency:
 * - `lock`     — the state, [entries], the held flag and the feeds; never held across a suspension;
 * - `diskLock` — serializes writes of the queue file;
 * - `laneLocks`— one lock per lane, so words do not wait for media.
 *
 * [drainLane] locks the lane before taking the head and settles the outcome under the same lock.
 */
class ChatOutbox(
    private val slot: TextSlot,
    private val sender: ChatSender,
    private val scheduler: OutboxScheduler,
    private val scope: CoroutineScope,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val newUuid: () -> String = { UUID.randomUUID().toString() },
    /** Folder for queued media files; without it [enqueueMedia] fails. */
    private val mediaDir: File? = null,
    private val dropFile: (String) -> Unit = { File(it).delete() },
    private val onError: (String, Throwable) -> Unit = { _, _ -> },
) {

    private val laneLocks: Map<Lane, Mutex> = Lane.entries.associateWith { Mutex() }

    /**
     * Media files last modified before this moment count as leftovers of an earlier run; newer
     * ones may belong to an enqueue still in progress.
     */
    private val startedAt: Long = clock()
    // Lock order is always diskLock first, then lock; lock is never held while taking diskLock, so
    // add and flush cannot deadlock with each other.
    private val lock = Any()
    private val diskLock = Any()

    // nextDueInMs reads file without lock.
    @Volatile
    private var file: OutboxFile = load()

    private var version = 0L
    private var written = 0L

    private val _entries = MutableStateFlow(file.entries)
    val entries: StateFlow<List<OutboxEntry>> = _entries.asStateFlow()

    private val _delivered = MutableStateFlow<List<Delivery>>(emptyList())
    val delivered: StateFlow<List<Delivery>> = _delivered.asStateFlow()

    private val _problem = MutableStateFlow<OutboxProblem?>(null)
    val problem: StateFlow<OutboxProblem?> = _problem.asStateFlow()

    private var deliverySeq = 0L
    private var problemSeq = 0L

    private fun lane(entry: OutboxEntry) =
        if (entry.kind == OutboxKind.MEDIA) Lane.MEDIA else Lane.WORDS

    /** Creates and stores a message; returns once it is on disk. */
    fun enqueue(
        kind: OutboxKind,
        payload: String,
        shown: String = payload,
        mediaPath: String? = null,
        mediaMime: String? = null,
    ): OutboxEntry = add(record(kind, payload, shown, mediaPath, mediaMime))

    /** Creates an entry without adding it to the queue. */
    fun record(
        kind: OutboxKind,
        payload: String,
        shown: String = payload,
        mediaPath: String? = null,
        mediaMime: String? = null,
    ): OutboxEntry = OutboxEntry(
        clientMsgUuid = newUuid(),
        kind = kind,
        payload = payload,
        shown = shown,
        mediaPath = mediaPath,
        mediaMime = mediaMime,
        createdAt = clock(),
    )

    /**
     * Writes the entry to disk and then to the state. Blocking.
     *
     * Throws [OutboxNotSaved] when the write failed.
     */
    fun add(entry: OutboxEntry): OutboxEntry {
        synchronized(diskLock) {
            val current = file
            // The disk first, the state second, and no other write can come in between: both
            // steps are under one lock.
            if (!persist(current.copy(entries = trimmed(current.entries + entry)))) throw OutboxNotSaved()
            synchronized(lock) {
                val latest = file
                // Re-read the state: takeHead or settle may have committed under lock since
                // current was read, so the entry is appended to the newest state.
                commitLocked(latest.copy(entries = trimmed(latest.entries + entry)))
                // If the state changed in between, [version] stays ahead of [written] and the
                // next [flush] catches up.
                if (latest === current) written = version
            }
        }
        // Backup round in case no attempt runs sooner.
        schedule(BACKUP_DELAY_MS)
        return entry
    }

    /** Kicks a forced drain every time [liveAgain] emits. */
    fun followLiveAgain(liveAgain: Flow<Unit>): Job = scope.launch {
        // Each emission starts its own drain; the lane locks keep them from taking the same head.
        liveAgain.collect { kick(true) }
    }

    /** Starts a drain in [scope] without waiting for it. */
    fun kick(force: Boolean) = scope.launch {
        try {
            drain(force)
        } catch (e: CancellationException) {
            // Cancellation must propagate, not be reported as a failure.
            throw e
        } catch (e: Throwable) {
            // Failures are reported instead of reaching [scope].
            onError("chat outbox: an attempt failed", e)
        }
    }

    /** Drains every lane in parallel and always plans the next round afterwards. */
    suspend fun drain(force: Boolean) {
        try {
            coroutineScope {
                // coroutineScope waits for both lanes; a failure in one cancels the other.
                for (lane in Lane.entries) launch { drainLane(lane, force) }
            }
        } finally {
            // Runs even when a lane throws, so a failed drain still plans its retry.
            scheduleNext()
        }
    }

    /**
     * [prepare] fills the target file and returns its MIME type. If it or the enqueue fails,
     * the file is removed and nothing is queued.
     */
    suspend fun enqueueMedia(
        caption: String,
        prepare: suspend (target: File) -> String,
    ): OutboxEntry {
        val dir = mediaDir ?: throw IOException("no media folder")
        dir.mkdirs()
        val target = File(dir, newUuid())
        var kept = false
        try {
            val mime = prepare(target)
            val entry = enqueue(
                OutboxKind.MEDIA, payload = caption, shown = caption,
                mediaPath = target.path, mediaMime = mime,
            )
            // Set only once the entry is on disk; any throw or cancellation before it removes the
            // file.
            kept = true
            return entry
        } finally {
            if (!kept) drop(target.path)
        }
    }

    /** Startup: sweeps leftover media files first, then plans the next round. */
    fun resume() {
        sweepMedia()
        scheduleNext()
    }

    /** Removes media files that no entry refers to and that predate [startedAt]. */
    private fun sweepMedia() {
        val dir = mediaDir ?: return
        val files = dir.listFiles() ?: return
        val attached = synchronized(lock) { file.entries.mapNotNull { it.mediaPath }.toSet() }
        // Files newer than startedAt are kept because an enqueueMedia may still be filling them.
        for (f in files.filter { it.isFile && it.path !in attached && it.lastModified() < startedAt })
            drop(f.path)
    }

    /**
     * Stops sending until [release]; the flag is written to disk. A positive [owner] is kept
     * with the hold. Attempts already in progress still settle into the queue.
     */
    fun hold(owner: Long? = null) {
        synchronized(lock) {
            if (!file.held) {
                // An existing hold keeps its owner. An owner of zero or less is stored as null.
                commitLocked(file.copy(held = true, owner = owner?.takeIf { it > 0 }))
            }
        }
        flush()
    }

    /** Lifts the hold and plans the next round. */
    fun release() {
        synchronized(lock) {
            if (file.held) commitLocked(file.copy(held = false, owner = null))
        }
        flush()
        scheduleNext()
    }

    /** `null` when nothing is held; otherwise whether the hold belongs to [owner]. */
    fun heldFor(owner: Long): Boolean? = synchronized(lock) {
        // A hold stored without an owner never matches any owner.
        if (!file.held) null else file.owner == owner
    }

    /** Empties the queue, the feeds, the copy kept aside and the media folder. */
    fun forget() {
        synchronized(lock) {
            commitLocked(OutboxFile())
            _delivered.value = emptyList()
            _problem.value = null
        }
        flush()
        if (!slot.dropAside())
            onError("chat outbox: the queue kept aside was not removed", IOException("delete failed"))
        // Every file in the folder is removed, not only those the queue referred to.
        mediaDir?.listFiles()?.forEach { drop(it.path) }
    }

    /**
     * Milliseconds until the earliest lane head is due, or null while held. Pause and due times
     * are capped the same way [boundLocked] caps them.
     */
    fun nextDueInMs(): Long? {
        val now = clock()
        val f = file
        if (f.held) return null
        // Example: now = 0, pauseUntil = 0, a head with notBefore 900 000 gives min(900 000, 300
        // 000) = 300 000 ms.
        val pause = f.pauseUntil.coerceAtMost(now + BACKOFF_MAX_MS * 2)
        return Lane.entries.mapNotNull { out ->
            f.entries.firstOrNull { it.waiting && lane(it) == out }
        }.minOfOrNull {
            val cap = now + BACKOFF_MAX_MS
            // The wait is the later of the pause and the head's own due time, never negative.
            maxOf(pause - now, maxOf(it.notBefore.coerceAtMost(cap) - now, 0L))
        }
    }

    /** Creation time of the oldest waiting entry. */
    fun oldestWaitingSince(): Long? = _entries.value
        .filter { it.waiting }
        .minOfOrNull { it.createdAt }

    /**
     * The lane is locked **before** [takeHead] and unlocked after the outcome has been settled,
     * so two [drain]s never take the same head.
     */
    @VisibleForTesting
    internal suspend fun drainLane(lane: Lane, force: Boolean) {
        val lockLane = laneLocks.getValue(lane)
        lockLane.withLock {
            while (true) {
                currentCoroutineContext().ensureActive()
                val head = takeHead(lane, force) ?: return
                // Once an attempt has started, it is sent and settled even if the drain is cancelled.
                val moveOn = withContext(NonCancellable) { settle(head, attempt(head)) }
                if (!moveOn) return
            }
        }
    }

    /** Turns anything the sender throws into an outcome through [SendVerdict]. */
    @VisibleForTesting
    internal suspend fun attempt(head: OutboxEntry): SendOutcome = try {
        sender.send(head)
    } catch (e: Throwable) {
        SendVerdict.of(e, clock())
    }

    /**
     * Marks the first waiting entry of [lane] as SENDING and returns it; null when held, paused
     * or nothing is due. [force] skips the wait of a QUEUED entry.
     */
    private fun takeHead(lane: Lane, force: Boolean): OutboxEntry? {
        val now = clock()
        var taken: OutboxEntry? = null
        synchronized(lock) {
            // Example: now = 1 000 000 caps pauseUntil at 1 600 000 and every notBefore at 1 300
            // 000, so a far-future stored value cannot hold entries longer than that.
            boundLocked(now)
            // A pause stops every lane, not only the one that reported it.
            if (file.held || file.pauseUntil > now) return@synchronized
            val head = file.entries.firstOrNull { it.waiting && lane(it) == lane }
                ?: return@synchronized
            // Only QUEUED waits for notBefore.
            if (!force && head.state == OutboxState.QUEUED && head.notBefore > now)
                return@synchronized
            val sending = head.copy(state = OutboxState.SENDING)
            commitLocked(file.copy(entries = file.entries.map {
                if (it.clientMsgUuid == sending.clientMsgUuid) sending else it
            }))
            taken = sending
        }
        // The disk is written after [lock] is released.
        flush()
        return taken
    }

    /**
     * Caps the pause at twice [BACKOFF_MAX_MS] from now and every notBefore at once
     * [BACKOFF_MAX_MS] from now.
     */
    private fun boundLocked(now: Long) {
        val horizon = now + BACKOFF_MAX_MS * 2
        val anchor = now + BACKOFF_MAX_MS
        if (file.pauseUntil <= horizon && file.entries.none { it.notBefore > anchor }) return
        commitLocked(
            file.copy(
                pauseUntil = file.pauseUntil.coerceAtMost(horizon),
                entries = file.entries.map {
                    if (it.notBefore > anchor) it.copy(notBefore = anchor) else it
                },
            ),
        )
    }

    /**
     * Applies [outcome] to [head].
     *
     * @return true when the lane may go on to the next entry right away.
     */
    @VisibleForTesting
    internal fun settle(head: OutboxEntry, outcome: SendOutcome): Boolean {
        val gone = synchronized(lock) {
            // The entry is gone, for example after forget. Nothing is settled, written or dropped,
            // and the lane may go on.
            if (file.entries.none { it.clientMsgUuid == head.clientMsgUuid }) return true
            settleLocked(head, outcome)
        }
        flush()
        // Sent and refused entries no longer need their media file.
        if (outcome is SendOutcome.Sent || outcome is SendOutcome.Refused) {
            head.mediaPath?.let(::drop)
        }
        return gone
    }

    private fun settleLocked(head: OutboxEntry, outcome: SendOutcome): Boolean = when (outcome) {
        is SendOutcome.Sent -> {
            // Already held by settle; the monitor is reentrant, so this nested block does not
            // block.
            synchronized(lock) {
                deliverySeq += 1
                // Keeps the 50 newest; deliverySeq tells apart deliveries that are otherwise
                // equal.
                _delivered.value = (_delivered.value +
                    Delivery(deliverySeq, head.clientMsgUuid, head.kind, outcome.messages))
                    .takeLast(MAX_DELIVERIES)
                commitLocked(file.copy(entries = file.entries.filterNot {
                    it.clientMsgUuid == head.clientMsgUuid
                }))
            }
            // A success clears any earlier problem.
            _problem.value = null
            true
        }
        is SendOutcome.Retry -> {
            val attempts = head.attempts + 1
            val due = clock() + backoffMs(attempts)
            // false stops the lane; the next round comes from scheduleNext after the drain.
            update(head) { it.copy(state = OutboxState.QUEUED, attempts = attempts, notBefore = due) }
            report(outcome.words)
            false
        }
        is SendOutcome.Refused -> {
            update(head) { it.copy(state = OutboxState.FAILED, reason = outcome.words) }
            report(outcome.words)
            // The entry stays as FAILED, so the lane moves past it.
            true
        }
        is SendOutcome.Pause -> {
            synchronized(lock) {
                commitLocked(file.copy(
                    pauseUntil = maxOf(file.pauseUntil, outcome.untilMs),
                    // Back to QUEUED, not FAILED: the whole queue waits out the pause.
                    entries = file.entries.map {
                        if (it.clientMsgUuid == head.clientMsgUuid) it.copy(state = OutboxState.QUEUED) else it
                    },
                ))
            }
            report(outcome.words)
            // The lane stops; takeHead refuses every lane until pauseUntil.
            false
        }
    }

    private fun update(head: OutboxEntry, change: (OutboxEntry) -> OutboxEntry) = synchronized(lock) {
        commitLocked(file.copy(entries = file.entries.map {
            if (it.clientMsgUuid == head.clientMsgUuid) change(it) else it
        }))
    }

    private fun report(words: String) = synchronized(lock) {
        // A fresh number makes a repeated report with the same words a new value.
        problemSeq += 1
        _problem.value = OutboxProblem(problemSeq, words)
    }

    private fun scheduleNext() {
        nextDueInMs()?.let { schedule(it) }
    }

    /** Scheduling failures are reported through [onError], not thrown. */
    private fun schedule(delayMs: Long) {
        try {
            scheduler.schedule(delayMs)
        } catch (e: Exception) {
            onError("chat outbox: the worker was not scheduled", e)
        }
    }

    private fun drop(path: String) = try {
        dropFile(path)
    } catch (e: Exception) {
        onError("chat outbox: a media file was not removed", e)
    }

    /** The only place that updates both the state and the flow of the UI: they cannot diverge. */
    private fun commitLocked(next: OutboxFile) {
        file = next
        version += 1
        _entries.value = next.entries
    }

    /** Writes the current state if it changed since the last write; runs on the caller's thread. */
    private fun flush() {
        synchronized(diskLock) {
            // Snapshot under lock; the slow write runs holding only diskLock, so readers of the
            // state are not blocked.
            val (now, current) = synchronized(lock) { version to file }
            // Nothing has been committed since the last successful write.
            if (now == written) return
            if (persist(current)) {
                written = now
            } else {
                onError("chat outbox: the queue file was not written", IOException("write failed"))
            }
        }
    }

    /** Encodes and writes [next]; false when the write failed. */
    private fun persist(next: OutboxFile): Boolean =
        slot.write(JSON.encodeToString(OutboxFile.serializer(), next))

    /** An unreadable file is moved aside and the queue starts empty. */
    private fun load(): OutboxFile {
        val raw = slot.read() ?: return OutboxFile()
        return try {
            JSON.decodeFromString(OutboxFile.serializer(), raw)
        } catch (e: Exception) {
            // The bad file is kept aside rather than overwritten by the empty queue.
            onError("chat outbox: the queue file was unreadable — moved aside: ${slot.moveAside()}", e)
            OutboxFile()
        }
    }

    /**
     * Keeps at most [MAX_FAILED] failed entries, dropping the oldest ones; entries in other
     * states are never cut.
     */
    private fun trimmed(entries: List<OutboxEntry>): List<OutboxEntry> {
        val failed = entries.filter { it.state == OutboxState.FAILED }
        if (failed.size <= MAX_FAILED) return entries
        // The first FAILED entries in list order are the ones cut. Example: 22 failed drops the
        // first 2.
        val excess = failed.take(failed.size - MAX_FAILED).map { it.clientMsgUuid }.toSet()
        return entries.filterNot { it.clientMsgUuid in excess }
    }

    /** Words and media drain separately, so text does not wait behind media. */
    @VisibleForTesting
    internal enum class Lane { WORDS, MEDIA }

    companion object {
        const val BACKOFF_MAX_MS = 300_000L

        /** Backoff stops doubling after this many steps. */
        private const val MAX_DOUBLINGS = 10

        /** Failed entries kept on disk; see [trimmed]. */
        const val MAX_FAILED = 20

        /** Size of the [delivered] feed. */
        const val MAX_DELIVERIES = 50

        /** Delay of the backup round planned on every [add]. */
        const val BACKUP_DELAY_MS = 5_000L
        const val BACKOFF_FIRST_MS = 5_000L

        /** Doubles from [BACKOFF_FIRST_MS] per attempt, up to [BACKOFF_MAX_MS]. */
        fun backoffMs(attempts: Int): Long =
            (BACKOFF_FIRST_MS shl (attempts - 1).coerceIn(0, MAX_DOUBLINGS))
                .coerceAtMost(BACKOFF_MAX_MS)

        private val JSON = Json {
            // Defaults are written out, so the file keeps every field explicitly.
            encodeDefaults = true
            // Fields the class does not know are skipped instead of making the file unreadable.
            ignoreUnknownKeys = true
        }
    }
}
