package ru.valvotra.vpn.data.repository

import android.util.Log
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import ru.valvotra.vpn.domain.connection.ChoiceCell
import ru.valvotra.vpn.domain.connection.KeptMeta
import ru.valvotra.vpn.domain.connection.SubSource

/**
 * Хранилище сырых тел подписки по кодам серверов.
 *
 * Ключ тела — [bodyKey]: `"sub_body_" + uuid + "@" + code`. По UUID также ведётся индекс
 * кодов подписки, по которому работает [prune].
 *
 * Метаданные ([Meta]) хранятся в JSON под ключом `<bodyKey>.meta`: момент сохранения,
 * источник ([SubSource]) и признак подтверждения.
 *
 * Решение записать/не записать — по [SubSource]:
 *  - [SubSource.DIRECT], [SubSource.MIRROR_PROXY] — пишется всегда;
 *  - [SubSource.MIRROR_SNAPSHOT] — только там, где тела ещё нет ([isEmpty]);
 *  - [SubSource.MIRROR_UNKNOWN] — отвергается.
 * Неподтверждённое тело не затирает уже подтверждённое.
 */
class ServerBodyStore(
    private val persistence: SubscriptionBodyPersistence,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {
    private val indexLock = Any()

    /** Ячейка последнего выбора — в хранилище стора под ключом [CHOICE_KEY]. */
    val choiceCell: ChoiceCell = cell(CHOICE_KEY)

    /** Ячейка рубильника — в том же хранилище, что и [choiceCell]; разница лишь в ключе. */
    val switchCell: ChoiceCell = cell(SWITCH_KEY)

    private fun cell(key: String): ChoiceCell = object : ChoiceCell {
        override fun read(): String? = readOrNull(key)?.takeIf { it.isNotEmpty() }

        // Null is stored as "", and read maps "" back to null.
        override fun write(value: String?) {
            try {
                persistence.write(key, value ?: "")
            } catch (e: Exception) {
                fault("write", e)
            }
        }
    }

    /**
     * Сохранить [body] подписки [uuid] под [code] с источником [source].
     * Неподтверждённое тело ([confirmed] = false) не пишется поверх уже подтверждённого.
     * Возвращает, принято ли тело.
     */
    fun put(uuid: String, code: String, body: String, source: SubSource, confirmed: Boolean): Boolean {
        // A blank body is refused because a blank stored value means "absent" to get, isEmpty and
        // prune.
        if (!isKey(uuid) || !isCode(code) || body.isBlank()) return false
        val accept = when (source) {
            SubSource.DIRECT, SubSource.MIRROR_PROXY -> true
            // Снимок принимается только поверх пустоты.
            SubSource.MIRROR_SNAPSHOT -> isEmpty(uuid, code)
            // Ненадёжный источник не сохраняется.
            SubSource.MIRROR_UNKNOWN -> false
        }
        if (!accept) return false
        // Неподтверждённое тело не затирает подтверждённое.
        if (!confirmed) {
            val prior = try {
                decodeMeta(persistence.read(metaKey(uuid, code)))
            } catch (e: Exception) {
                fault("read", e); return false
            }
            if (prior?.ok == true) return false
        }
        // Order is body, then meta, then index. An exception stops the later steps and put returns
        // false.
        return try {
            persistence.write(bodyKey(uuid, code), body)
            persistence.write(
                metaKey(uuid, code),
                JSON.encodeToString(Meta(clock(), source, confirmed)),
            )
            index(uuid, code)
            true
        } catch (e: Exception) {
            fault("write", e); false
        }
    }

    /** Тело подписки [uuid] под [code], либо null, если его нет. */
    fun get(uuid: String, code: String): String? {
        if (!isKey(uuid) || !isCode(code)) return null
        // A body cleared by prune reads as null here.
        return readOrNull(bodyKey(uuid, code))?.takeIf { it.isNotBlank() }
    }

    /** Момент последнего сохранения тела, либо null, если не сохранялось. */
    fun savedAt(uuid: String, code: String): Long? = meta(uuid, code)?.savedAtMs

    /** Метаданные тела, либо null, если их нет или не разобрать. */
    fun meta(uuid: String, code: String): KeptMeta? {
        if (!isKey(uuid) || !isCode(code)) return null
        val m = decodeMeta(readOrNull(metaKey(uuid, code))) ?: return null
        return KeptMeta(m.t, m.ok)
    }

    /** Тело, только если оно подтверждено; иначе null. */
    fun confirmed(uuid: String, code: String): String? =
        meta(uuid, code)?.takeIf { it.confirmed }?.let { get(uuid, code) }

    /**
     * Проставить текущий момент как время сохранения тела подписки [uuid], хранившегося
     * до появления стора. Ключ `"sub_body_" + uuid + ".t"`.
     */
    fun markLegacy(uuid: String) {
        if (!isKey(uuid)) return
        try {
            persistence.write(legacyTimeKey(uuid), clock().toString())
        } catch (e: Exception) {
            fault("write", e)
        }
    }

    /** Момент, проставленный [markLegacy], либо null, если не проставлен. */
    fun legacySavedAt(uuid: String): Long? {
        if (!isKey(uuid)) return null
        // A missing or non-numeric value yields null.
        return readOrNull(legacyTimeKey(uuid))?.toLongOrNull()
    }

    /**
     * Удалить тела и метаданные всех кодов подписки [uuid] из индекса, которых нет в [keep],
     * и убрать эти коды из индекса.
     */
    fun prune(uuid: String, keep: Set<String>) {
        if (!isKey(uuid)) return
        synchronized(indexLock) {
            val known = readIndex(uuid)
            val drop = known - keep
            if (drop.isEmpty()) return
            // Entries are cleared by writing "", which readers treat as absent. The index is
            // rewritten only after every clear succeeds, so after a failure the dropped codes stay
            // listed and a later prune retries them.
            try {
                for (code in drop) {
                    persistence.write(bodyKey(uuid, code), "")
                    persistence.write(metaKey(uuid, code), "")
                }
                persistence.write(indexKey(uuid), (known - drop).joinToString(INDEX_SEP))
            } catch (e: Exception) {
                fault("write", e)
            }
        }
    }

    /** Добавить [code] в индекс кодов подписки [uuid]. */
    private fun index(uuid: String, code: String) {
        // The index is a read-modify-write of one value. Without the lock, two puts for different
        // codes of one uuid could each write back a list missing the other's code. This only
        // covers callers sharing this instance.
        // A read or write failure reaches put, which logs it and returns false.
        synchronized(indexLock) {
            val known = codesOf(persistence.read(indexKey(uuid)))
            if (code !in known) persistence.write(indexKey(uuid), (known + code).joinToString(INDEX_SEP))
        }
    }

    private fun readIndex(uuid: String): Set<String> = codesOf(readOrNull(indexKey(uuid)))

    // Splitting "" yields [""], which isCode drops, so an absent index reads as an empty set. For
    // example, "a,b" reads as {a, b}.
    private fun codesOf(raw: String?): Set<String> = (raw ?: "").split(INDEX_SEP).filter { isCode(it) }.toSet()

    // A blank or unparseable value reads as no meta.
    private fun decodeMeta(raw: String?): Meta? =
        raw?.takeIf { it.isNotBlank() }?.let { runCatching { JSON.decodeFromString<Meta>(it) }.getOrNull() }

    /** Снимок тел подписки [uuid], либо null, если его нет или не разобрать. */
    fun snapshot(uuid: String): BodiesSnapshot? {
        if (!isKey(uuid)) return null
        val raw = readOrNull(snapshotKey(uuid)) ?: return null
        return runCatching { JSON.decodeFromString<BodiesSnapshot>(raw) }.getOrNull()
    }

    /** Сохранить снимок [snapshot] подписки [uuid]. */
    fun putSnapshot(uuid: String, snapshot: BodiesSnapshot) {
        if (!isKey(uuid)) return
        try {
            persistence.write(snapshotKey(uuid), JSON.encodeToString(snapshot))
        } catch (e: Exception) {
            fault("write", e)
        }
    }

    private fun isEmpty(uuid: String, code: String): Boolean =
        try {
            persistence.read(bodyKey(uuid, code)).isNullOrBlank()
        } catch (e: Exception) {
            fault("read", e)
            // An unreadable slot is treated as occupied, so a MIRROR_SNAPSHOT body is refused
            // whenever emptiness cannot be proven.
            false // при ошибке чтения пустым не считается
        }

    private fun readOrNull(key: String): String? =
        try {
            persistence.read(key)
        } catch (e: Exception) {
            fault("read", e); null
        }

    /** Записать отказ хранилища в лог, не пробрасывая ошибку. */
    private fun fault(op: String, e: Exception) {
        // Logging is wrapped as well, so a failure to log never escapes the store.
        runCatching { Log.w(TAG, "SERVER_BODY_STORE $op failed: ${e.javaClass.simpleName}") }
    }

    // ok defaults to false, so meta written without that field decodes as unconfirmed.
    @Serializable
    private data class Meta(
        val t: Long,
        val src: SubSource,
        val ok: Boolean = false,
    )

    companion object {
        private const val TAG = "ServerBodyStore"
        private const val CHOICE_KEY = "last_choice"
        private const val SWITCH_KEY = "k8_switch"
        private const val INDEX_SEP = ","
        /**
         * ignoreUnknownKeys lets stored JSON with extra fields still decode instead of reading as
         * null.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        /** Допустимый код: 1–32 символа из латиницы, цифр, `_` и `-`. */
        private val CODE = Regex("[A-Za-z0-9_-]{1,32}")

        /** Ключ тела [code] подписки [uuid] (`"sub_body_" + uuid + "@" + code`). */
        fun bodyKey(uuid: String, code: String): String = "sub_body_$uuid@$code"

        private fun metaKey(uuid: String, code: String): String = bodyKey(uuid, code) + ".meta"

        /** Ключ снимка подписки [uuid] — [BodiesSnapshot] одним значением. */
        private fun snapshotKey(uuid: String): String = "sub_body_${uuid}.c29"

        /** Ключ момента, проставляемого [markLegacy]. */
        private fun legacyTimeKey(uuid: String): String = "sub_body_${uuid}.t"

        /** Ключ индекса кодов подписки [uuid] (см. [prune]). */
        private fun indexKey(uuid: String): String = "sub_body_${uuid}.codes"

        /** Подходит ли [code] под допустимый формат кода. */
        fun isCode(code: String): Boolean = code.matches(CODE)

        /**
         * Forbidding '@' in uuid keeps bodyKey unambiguous, because the CODE pattern also excludes
         * '@'.
         */
        private fun isKey(uuid: String): Boolean =
            uuid.isNotBlank() && uuid.none { it == '@' || it.isWhitespace() }
    }
}
