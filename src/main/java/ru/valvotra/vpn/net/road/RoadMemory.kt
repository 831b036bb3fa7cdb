package ru.valvotra.vpn.net.road

/**
 * Память о том, какая дорога работала в данной сети.
 *
 * Запись хранится в [RoadMemoryStore] под ключом `road:<сеть>` в виде
 * `<время записи>|<id дороги>`; по истечении срока она не возвращается.
 */
class RoadMemory(
    private val store: RoadMemoryStore,
    private val clock: () -> Long, // мс
) {
    /** Запоминает дорогу для сети вместе с текущим временем. */
    fun remember(network: String, roadId: String) {
        // For example, clock 1000 and road "x" give "1000|x".
        store.write(keyOf(network), "${clock()}$SEPARATOR$roadId")
    }

    /**
     * Запомненная дорога для сети или `null`, если записи нет, она
     * повреждена или старше [ttlMs] (либо записана "в будущем").
     */
    fun recall(network: String, ttlMs: Long = DEFAULT_TTL_MS): String? {
        val raw = store.read(keyOf(network)) ?: return null
        val separator = raw.indexOf(SEPARATOR)
        // A missing separator, or one at index 0, means there is no timestamp.
        if (separator <= 0) return null
        val savedAt = raw.substring(0, separator).toLongOrNull() ?: return null
        // The id is everything after the first '|', so it may itself contain '|'.
        val roadId = raw.substring(separator + 1)
        if (roadId.isEmpty()) return null
        val age = clock() - savedAt
        // A negative age (the clock moved back) gives null, while an age of exactly ttlMs still
        // counts.
        return roadId.takeIf { age in 0..ttlMs }
    }

    private fun keyOf(network: String): String = "$KEY_PREFIX$network"

    companion object {
        private const val KEY_PREFIX = "road:"
        private const val SEPARATOR = '|'

        /** Срок памяти по умолчанию: трое суток. */
        const val DEFAULT_TTL_MS = 3L * 24 * 60 * 60 * 1000
    }
}
