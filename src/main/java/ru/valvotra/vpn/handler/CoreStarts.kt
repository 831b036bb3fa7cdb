package ru.valvotra.vpn.handler

/**
 * Hands core starts to the core lane: only the newest handed start runs, and a stop between its mark
 * and its run cancels it.
 */
class CoreStarts(
    private val post: (() -> Unit) -> Unit = CoreLane::post,
    private val stopMark: () -> Long = CoreLane::stopMark,
) {
    /**
     * The highest id passed to [mark]. [giveUp] ignores older ids.
     */
    private var latest = 0

    /** The stop mark for start [id]: the one deferred for it, else the current one. */
    fun mark(id: Int): Long {
        if (id > latest) latest = id
        // A deferred mark is used only once, because it is removed here.
        return firstMarks.remove(id) ?: stopMark()
    }

    /** Keeps [mark] for start [id] until it is marked. */
    fun defer(id: Int, mark: Long) {
        firstMarks[id] = mark
    }

    /** Whether a mark is kept for start [id]. */
    fun waited(id: Int) = id in firstMarks

    /** Gives up start [id] unless a newer one was marked: cancels it if a stop came since [mark], else refuses it. */
    fun giveUp(id: Int, mark: Long, refuse: (Int) -> Unit, cancel: (Int) -> Unit) {
        // A start superseded by a newer marked one gives up silently, with neither callback.
        if (id < latest) return
        if (stopMark() != mark) cancel(id) else refuse(id)
    }

    /**
     * Posts [body] to the lane; it runs only if [id] is still the newest handed start by then.
     */
    fun hand(id: Int, mark: Long, refuse: (Int) -> Unit, cancel: (Int) -> Unit, body: (Start) -> Unit) {
        // [newest] only grows, so an older id handed late cannot take over from a newer one.
        if (id > newest) newest = id
        post {
            take(Start(id, mark, refuse, cancel), body)
        }
    }

    /** Makes every later start be refused. */
    fun destroy() {
        destroyed = true
    }

    /** The id of the last start taken. */
    fun taken() = takenId

    private fun take(start: Start, body: (Start) -> Unit) {
        // A newer start was handed meanwhile: this one is dropped.
        if (start.id != newest) return
        takenId = start.id
        try {
            // [Start.goOn] reports the refusal or the cancel itself, so [body] runs only when
            // neither applies.
            if (start.goOn()) body(start)
        } catch (e: Throwable) {
            // Report the failed start as refused, then pass the error on.
            try {
                // A failure inside the refuse callback is dropped, so the caller gets the original
                // error.
                start.refuse()
            } catch (_: Throwable) {
            }
            throw e
        }
    }

    /**
     * A start taken from the lane, with its id, its stop mark and its callbacks.
     */
    inner class Start(val id: Int, private val mark: Long, private val onRefuse: (Int) -> Unit, private val onCancel: (Int) -> Unit) {
        /** Refuses after [destroy], cancels if a stop came since the mark, else lets the start go on. */
        fun goOn(): Boolean = when {
            // [destroy] is checked first, so after it a start is refused even if a stop also came.
            destroyed -> onRefuse(id).let { false }
            stopMark() != mark -> onCancel(id).let { false }
            else -> true
        }
        /** Reports the start as refused. */
        internal fun refuse() = onRefuse(id)
    }

    private val firstMarks = HashMap<Int, Long>()
    @Volatile private var destroyed = false

    /**
     * The id of the newest handed start.
     */
    @Volatile private var newest = 0

    /**
     * The id of the last start taken from the lane.
     */
    @Volatile private var takenId = 0
}
