package ru.valvotra.vpn.domain.connection

import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Выбор сервера с пересборкой ядра и всё, что вокруг: ожидание тела,
 * ротация, возврат на закреплённый сервер, отметка «в гостях» и её
 * переживание перезапуска процесса через [ChoiceCell].
 */
class ServerSwitcher(
    private val phone: Phone,
    private val scope: CoroutineScope,
    private val clock: () -> Long,
    /** Насколько долго ждём тело для выбранного сервера. */
    private val waitMs: Long = WAIT_MS,
    /** Куда пишется переезд; `null` — только в памяти. */
    private val kept: ChoiceCell? = null,
    /** Настенные часы. По ним считается «давно ли я уехал». */
    private val wall: () -> Long = { System.currentTimeMillis() },
) {
    /** Сервер, для которого ждём тело. */
    private val _waiting = MutableStateFlow<String?>(null)
    val waiting: StateFlow<String?> = _waiting.asStateFlow()

    /** Сервер, тело для которого так и не пришло за [waitMs]. */
    private val _noAnswer = MutableStateFlow<String?>(null)
    val noAnswer: StateFlow<String?> = _noAnswer.asStateFlow()

    /** Прогон строится прямо сейчас. */
    private val _busy = MutableStateFlow(false)
    val busy: StateFlow<Boolean> = _busy.asStateFlow()

    /** Сервер, на который сейчас переключаемся. */
    private val _dialing = MutableStateFlow<String?>(null)
    val dialing: StateFlow<String?> = _dialing.asStateFlow()

    /** Куда просили ([Away.pinned]) и где сидим ([Away.running]); null, когда на своём. */
    private val _away = MutableStateFlow<Away?>(null)
    val away: StateFlow<Away?> = _away.asStateFlow()

    /** Выбор, на котором построен текущий прогон. */
    val runningChoice: String?
        get() = running?.choice

    @Volatile
    private var pending: Pending? = null

    /** Последнее намерение пользователя; хранится и в [Kept]. */
    @Volatile
    private var picked: String? = null

    /** Пользователь выбрал сервер, пока VPN не был включён; [connected] доведёт выбор. */
    @Volatile
    private var pickedWhileConnecting = false

    /** Текущий прогон. */
    @Volatile
    private var running: Running? = null

    /** Когда ушли с закреплённого сервера (по [wall]). */
    @Volatile
    private var leftAt: Long? = null

    @Volatile
    private var timer: Job? = null

    /** Время последнего повторного набора из [fresh] (по [clock]). */
    private var lastRedialAtMs: Long? = null

    /** Прогон строится по одному. */
    private val lock = Mutex()

    /** Номер хода. Каждое новое переключение его повышает, а устаревший прогон отходит. */
    private val generation = AtomicLong(0)

    fun generation(): Long = generation.get()

    /** Ядро запущено снаружи на [choice] с телом [body]. */
    fun started(
        choice: String,
        body: String,
        synth: Boolean,
        server: String? = null,
        pinned: String = choice,
    ) {
        // Bumping the generation here makes any select, rotate or fresh switch still holding an
        // older number return SUPERSEDED.
        running = Running(choice, body, generation.incrementAndGet(), synth, server ?: serverOf(choice, body))
        picked = pinned
        _away.value = null
        leftAt = null
        settle()
        // _away was cleared just above, so setAway always treats this as a new pinned server and
        // stamps leftAt from wall().
        setAway(if (pinned != choice && pinned != "auto") Away(pinned, choice) else null)
    }

    /** Восстанавливает прогон и отметку «в гостях» из [kept] для того же профиля. */
    fun resume(want: String) {
        // Restoring is skipped if a run has already started in this process.
        if (running != null) return
        val saved = Kept.of(read()) ?: return
        if (saved.profile != phone.profile()) return
        // The body is unknown after a restart, so it is null.
        running = Running(saved.choice, null, generation.incrementAndGet(), false, saved.server)
        picked = want
        val server = saved.server
        // The guest mark is restored only when the saved pin matches the current wish, and the
        // saved server is known and differs from it.
        if (saved.pinned == want && saved.leftAt != null && server != null && server != want) {
            leftAt = saved.leftAt
            _away.value = Away(want, server)
        }
    }

    fun forget() {
        settle()
        pickedWhileConnecting = false
        _away.value = null
        leftAt = null
        write(null)
    }

    /** Ручной выбор сервера. */
    suspend fun select(choice: String): Outcome {
        val gen = generation.incrementAndGet()
        picked = choice
        _away.value = null
        leftAt = null
        persist()
        // If a switch is already being built under the lock, this path continues even with the VPN
        // off, so the new choice can supersede that build.
        if (!phone.vpnOn() && !lock.isLocked) {
            // Ядра нет и никто его не строит: запоминаем выбор до подключения.
            settle()
            pickedWhileConnecting = true
            return Outcome.VPN_OFF
        }
        phone.tellServer(choice)

        // Тела берутся лениво: следующий кандидат готовится только если
        // предыдущий не поднял ядро.
        val bodies = phone.bodiesOf(choice).asSequence().mapNotNull { local ->
            local.produce()?.takeIf { it.isNotBlank() }
                ?.let { Body(it, synth = local.rung == LocalRung.SYNTH) }
        }.iterator()

        if (!bodies.hasNext()) return waitFor(choice, gen)

        // Cancels any pending wait before taking the lock, so its timer cannot mark this server as
        // unanswered later.
        settle()
        return lock.withLock {
            switchLocked(gen, choice, bodies.next(), others = bodies)
        }
    }

    /**
     * Пришло тело для сервера. Если его ждали — переключаемся; если на нём
     * уже сидим — решение о повторном наборе за [FreshBodyPolicy].
     * Тело, выданное не для этого сервера ([served]), отбрасывается.
     */
    suspend fun fresh(choice: String, body: String, source: SubSource, served: String? = null): Boolean {
        // For "auto", a body served for any server is accepted.
        if (served != null && choice != "auto" && served != choice) return false
        val waitingFor = pending
        // The switch uses the generation saved by the waiting select, so a newer select supersedes
        // it.
        if (waitingFor != null && waitingFor.choice == choice) {
            settle()
            return lock.withLock {
                switchLocked(waitingFor.gen, choice, Body(body))
            } == Outcome.SWITCHED
        }

        return lock.withLock {
            val cur = running
            // A redial only happens on a run that belongs to the current generation, so it never
            // follows a newer switch that is still building.
            if (cur != null && cur.gen == generation.get() && cur.choice == choice && phone.vpnOn()) {
                when (FreshBodyPolicy.move(cur.body, body, source, cur.synth, lastRedialAtMs, clock())) {
                    FreshMove.REDIAL_NOW -> {
                        val switched = switchLocked(cur.gen, choice, Body(body), told = false) == Outcome.SWITCHED
                        // The redial time is recorded only after a successful switch, and this
                        // runs under the lock.
                        if (switched) lastRedialAtMs = clock()
                        return@withLock switched
                    }

                    FreshMove.NOTHING, FreshMove.KEEP_FOR_NEXT -> {}
                }
            }
            false
        }
    }

    /** Пришли свежие тела: отдаём тело ожидаемого или текущего сервера в [fresh]. */
    suspend fun bodiesCame(source: SubSource): Boolean {
        // A server being waited for takes precedence over the one currently running.
        val choice = pending?.choice ?: running?.choice ?: return false
        val taken = phone.bodyOf(choice) ?: return false
        return fresh(choice, taken, source)
    }

    /** VPN подключился: доводим выбор, сделанный до подключения. */
    suspend fun connected(want: String): Outcome? {
        if (!pickedWhileConnecting) return null
        pickedWhileConnecting = false
        // If the run is already on the wanted choice, no switch is made.
        return if (running?.choice == want) null else select(want)
    }

    /** Куда возвращаться: закреплённый сервер, если ушли с него достаточно давно. */
    fun homeDue(): String? {
        val pinned = _away.value?.pinned ?: return null
        // With no departure time recorded, returning home is due at once.
        val left = leftAt ?: return pinned
        val elapsed = wall() - left
        // HOME_AFTER_MS is 30 * 60 * 1000 = 1,800,000 ms, or 30 minutes. A negative elapsed time
        // means the wall clock went backwards, and that is also treated as due.
        return if (elapsed < 0 || elapsed >= HOME_AFTER_MS) pinned else null
    }

    fun running(): TrafficGuard.Server? =
        running?.let { TrafficGuard.Server(it.server, it.body) }

    /** Ротация на [code] с телом [body], если номер хода всё ещё [expectGen]. */
    suspend fun rotate(
        code: String,
        body: String,
        expectGen: Long,
    ): Outcome {
        if (!phone.vpnOn()) return Outcome.VPN_OFF

        return lock.withLock {
            switchLocked(expectGen, code, Body(body), away = { awayOn(code, expectGen) })
        }
    }

    /** Отметка «в гостях» после ротации на [code]. */
    private fun awayOn(code: String, gen: Long): Away? {
        if (gen != generation.get()) return null
        val p = picked ?: return null
        // No guest mark is set while another server's body is still being waited for.
        if (p != "auto" && p != code && pending == null) return Away(p, code)
        return null
    }

    /** Ставит отметку «в гостях»; время ухода меняется только со сменой закреплённого. */
    private fun setAway(next: Away?) {
        // leftAt keeps its value while the pinned server is unchanged, so rotating between guest
        // servers does not restart the return countdown.
        next?.let { n ->
            if (_away.value?.pinned != n.pinned) leftAt = wall()
        } ?: run { leftAt = null }
        _away.value = next
        persist()
    }

    /** Тела ещё нет: ждём его [waitMs], потом отмечаем сервер как не ответивший. */
    private fun waitFor(choice: String, gen: Long): Outcome {
        settle()
        pending = Pending(choice, gen)
        _waiting.value = choice
        timer = scope.launch {
            delay(waitMs)
            val now = pending
            // The generation check stops a timer from a replaced or settled wait from marking the
            // server as unanswered.
            if (now?.gen == gen) {
                pending = null
                _noAnswer.value = choice
                _waiting.value = null
            }
        }
        return Outcome.WAITING
    }

    private fun settle() {
        timer?.cancel()
        timer = null
        pending = null
        _waiting.value = null
        _noAnswer.value = null
    }

    /**
     * Строит прогон под [lock]: пробует [usable], затем [rest], пока ядро не
     * поднимется. Устаревший номер хода даёт [Outcome.SUPERSEDED].
     */
    private suspend fun switchLocked(
        gen: Long,
        choice: String,
        usable: Body,
        told: Boolean = true,
        /** Запасные тела на случай, если первое не поднялось. */
        others: Iterator<Body> = emptyList<Body>().iterator(),
        /** Отметка «в гостях» после успешного переключения. */
        away: () -> Away? = { _away.value },
    ): Outcome {
        if (gen != generation.get()) return Outcome.SUPERSEDED

        val cur = running
        // A body match needs a non-null running body, so after resume() the first switch always
        // rebuilds the core. On a match, only the generation and the guest mark are refreshed.
        if (cur != null && cur.choice == choice && cur.body == usable.text) {
            // То же тело на том же выборе: ядро не трогаем.
            running = Running(choice, usable.text, gen, cur.synth, cur.server)
            setAway(away())
            return Outcome.SWITCHED
        }

        if (told) _dialing.value = choice
        _busy.value = true
        try {
            var body: Body? = null
            // Bodies are produced lazily, so a fallback is only built after the previous body
            // fails to bring the core up.
            for (candidate in (sequenceOf(usable) + others.asSequence())) {
                if (phone.switchCore(candidate.text, choice)) { body = candidate; break }
            }
            // On failure, finally still clears busy and dialing, but running and the guest mark
            // are left as they were.
            val applied = body ?: return Outcome.FAILED
            running = Running(choice, applied.text, gen, applied.synth, serverOf(choice, applied.text))
            // A redial from fresh passes told = false, so dialing and noAnswer are not touched.
            if (told) _noAnswer.value = null
        } finally {
            _busy.value = false
            _dialing.value = null
        }
        setAway(away())
        return Outcome.SWITCHED
    }

    /** Пишет текущий прогон в [kept]; время ухода — только пока есть отметка «в гостях». */
    private fun persist() {
        val r = running
        val p = picked
        val prof = phone.profile()
        // If the run, the pick or the profile is missing, null is written and the saved line is
        // cleared.
        val line = if (r == null || p == null || prof == null) null else Kept(
            pinned = p,
            choice = r.choice,
            server = r.server,
            leftAt = leftAt.takeIf { _away.value != null },
            profile = prof,
        ).line()
        write(line)
    }

    // Read errors count as nothing saved.
    private fun read(): String? = try { kept?.read() } catch (_: Exception) { null }

    // Write errors are ignored, and the state in memory stays authoritative.
    private fun write(line: String?) { try { kept?.write(line) } catch (_: Exception) {} }

    /** Для «auto» сервер узнаём по телу, иначе это сам выбор. */
    private fun serverOf(choice: String, body: String): String? =
        if (choice == "auto") phone.serverOf(body) else choice

    data class Away(
        /** Куда попросили. */
        val pinned: String,
        /** Где сидим сейчас. */
        val running: String,
    )

    /** Текущий прогон. [body] — null после восстановления из [kept]. */
    private class Running(val choice: String, val body: String?, val gen: Long,
        /** Раскатано синтетическое тело. */
        val synth: Boolean,
        val server: String?)

    private class Body(val text: String, val synth: Boolean = false)

    private class Pending(val choice: String, val gen: Long)

    /**
     * Метка заезда, переживающая перезапуск процесса: куда просили, на чём
     * сидели, на каком сервере, когда ушли и к какому профилю это привязано.
     */
    private class Kept(
        val pinned: String,
        val choice: String,
        val server: String?,
        val leftAt: Long?,
        val profile: String,
    ) {
        fun line() = listOf(pinned, choice, server.orEmpty(), leftAt?.toString().orEmpty(),
            profile).joinToString(SEP)
        companion object {
            fun of(line: String?): Kept? {
                // For example, "de|nl|nl|123|p1" has five fields. Empty server and time fields
                // give "de|nl|||p1".
                val f = line?.split(SEP)?.takeIf { it.size == 5 }
                    ?: return null
                val (p, c, s, t, prof) = f
                // The token patterns exclude "|" and newlines, so a valid line always splits into
                // exactly five fields.
                if (!p.matches(TOKEN) || !c.matches(TOKEN) || !prof.matches(PROFILE)) return null
                if (s.isNotEmpty() && !s.matches(TOKEN)) return null
                // A time that is not a number becomes null, which prevents the guest mark from
                // being restored.
                return Kept(p, c, s.ifEmpty { null }, t.toLongOrNull(), prof)
            }
        }
    }

    enum class Outcome {
        SWITCHED,
        WAITING,
        FAILED,
        VPN_OFF,
        /** Номер хода за это время ушёл вперёд. */
        SUPERSEDED;

        /**
         * True for SWITCHED, WAITING and FAILED, and false for VPN_OFF and SUPERSEDED.
         */
        val recheck: Boolean get() = this == SWITCHED || this == WAITING || this == FAILED
    }

    /** Телефон, на котором всё это живёт. */
    interface Phone {
        /**
         * By default there is a single TARGET candidate, whose body comes from bodyOf.
         */
        fun bodiesOf(choice: String): List<LocalCandidate> =
            listOf(LocalCandidate(null, LocalRung.TARGET) { bodyOf(choice) })

        fun bodyOf(choice: String): String?

        fun profile(): String? = null

        /** Сервер, которому принадлежит тело; null — неизвестно. */
        fun serverOf(body: String): String? = null

        suspend fun switchCore(body: String, choice: String): Boolean

        fun tellServer(choice: String)

        fun vpnOn(): Boolean
    }

    companion object {
        private const val SEP = "|"

        const val WAIT_MS = 15_000L

        /** Через сколько после ухода с закреплённого сервера пора возвращаться. */
        private const val HOME_AFTER_MS = 30L * 60 * 1000

        // Поля строки [Kept]: без разделителя и переводов строк.
        private val TOKEN = Regex("[A-Za-z0-9_-]{1,32}")
        private val PROFILE = Regex("[A-Za-z0-9_-]{1,64}")
    }
}
