package ru.valvotra.vpn.domain.connection

/**
 * AUTO bad-list `{код -> момент пометки}`; пометка живёт [BAD_MS] (30 минут).
 * Ключи сужены до безопасных кодов узла. Устаревшие записи отбрасываются при
 * каждом чтении и не попадают в следующую запись.
 * Чистая логика над [BadServerCell].
 */
class BadServers(
    private val cell: BadServerCell,
    private val clock: () -> Long,
) {

    /** Локальный монитор: параллельные mark/active не должны терять пометки. */
    private val lock = Any()

    /** Помечает [code] bad-ным сейчас; невалидные коды (вне безопасного множества) не пишутся. */
    fun mark(code: String) {
        // Invalid codes are rejected before taking the lock and never reach storage.
        if (!CODE.matches(code)) return
        synchronized(lock) {
            val now = clock()
            // Rewrites the whole list: expired entries are dropped, and re-marking a code
            // refreshes its time.
            write(live(now) + (code to now))
        }
    }

    /** Множество живых bad-кодов (младше [BAD_MS]). */
    fun active(): Set<String> = synchronized(lock) { live(clock()).keys }

    /**
     * The range also drops future timestamps (negative age), for example after the clock moves
     * back.
     */
    private fun live(now: Long): Map<String, Long> =
        parse(read()).filterValues { now - it in 0 until BAD_MS }

    /**
     * Entries without '=', with a non-numeric time or with an invalid key are skipped. A repeated
     * key keeps its last value.
     */
    private fun parse(raw: String?): Map<String, Long> =
        raw.orEmpty().split(SEP).mapNotNull { entry ->
            val key = entry.substringBefore('=', "")
            val at = entry.substringAfter('=', "").toLongOrNull()
            if (at != null && CODE.matches(key)) key to at else null
        }.toMap()

    // Сбой хранилища глушится: чтение считается пустым.
    private fun read(): String? =
        try {
            cell.read()
        } catch (_: Exception) {
            null
        }

    // Сбой записи тоже глушится.
    private fun write(marks: Map<String, Long>) {
        try {
            cell.write(marks.entries.joinToString(SEP) { "${it.key}=${it.value}" })
        } catch (_: Exception) {
        }
    }

    companion object {

        /**
         * 30 * 60_000 = 1_800_000 ms.
         */
        const val BAD_MS = 30 * 60_000L

        private const val SEP = ","

        /** Безопасный код узла: латиница/цифры + `_`/`-`, до 32 символов. Разделительные символы (`,` `=`) сюда не попадают. */
        private val CODE = Regex("[A-Za-z0-9_-]{1,32}")
    }
}
