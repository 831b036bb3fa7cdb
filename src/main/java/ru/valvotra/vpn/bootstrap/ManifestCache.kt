package ru.valvotra.vpn.bootstrap

import java.time.Instant
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

/**
 * Кэш последнего подписанного манифеста поверх [ManifestStore] по ключу [KEY].
 * Хранится целиком подписанный конверт: при чтении он заново проверяется
 * [ManifestVerifier], записанному содержимому кэш не доверяет.
 *
 * Ошибка декодирования или проверки при чтении трактуется как «кэша нет»
 * (возвращается `null`).
 */
class ManifestCache(
    private val verifier: ManifestVerifier,
    private val json: Json = Json { ignoreUnknownKeys = true },
    private val store: ManifestStore = MmkvManifestStore(),
    private val now: () -> Instant = { Instant.now() },
) {
    companion object {
        /** Идентификатор MMKV-инстанса кэша. */
        const val MMKV_ID = "MANIFEST_CACHE"
        /**
         * The only slot: each write replaces the previous record, and clear removes only this key.
         */
        const val KEY = "manifest_record"

        /** Версия раскладки [Record]; запись с другой версией не читается. */
        const val CACHE_SCHEMA: Int = 1
    }

    /** Сохраняемая запись кэша: сырой подписанный конверт и сведения о нём. */
    @Serializable
    data class Record(
        val cacheSchema: Int,
        /** Подписанный конверт ровно как пришёл в [write]; при чтении проверяется снова. */
        val envelopeJson: String,
        /** Версия манифеста на момент записи. */
        val version: Long,
        /** Время записи по часам устройства, мс. */
        val cachedAtMs: Long,
        /** Канал, с которого был получен манифест. */
        val winningChannel: String,
    )

    /** Последняя занесённая в кэш версия, или `-1`, если кэша нет или он невалиден. */
    fun lastSeenVersion(): Long = read()?.manifest?.version ?: -1L

    /**
     * Декодирует и заново проверяет сохранённую запись. Возвращает
     * [VerifyResult.Valid], если в кэше лежит проходящий проверку конверт;
     * иначе — `null`.
     */
    fun read(): VerifyResult.Valid? {
        val raw = store.read(KEY) ?: return null
        if (raw.isEmpty()) return null
        val record = runCatching { json.decodeFromString(Record.serializer(), raw) }.getOrNull()
            ?: return null
        // Records with another schema are ignored but stay stored until the next write or clear.
        if (record.cacheSchema != CACHE_SCHEMA) return null
        // Запись «из будущего» (часы устройства ушли назад) не используется.
        if (record.cachedAtMs > now().toEpochMilli()) return null
        // Любой сбой проверки → null; содержимое проверяется при каждом чтении.
        return runCatching {
            // The envelope is checked as of the current now(), not as of cachedAtMs.
            verifier.verify(
                record.envelopeJson.encodeToByteArray(),
                -1L,
                now(),
            )
        }.getOrNull() as? VerifyResult.Valid
    }

    /**
     * Сохраняет уже проверенный [envelopeBytes] в кэш вместе с версией
     * манифеста и временем записи. Возвращает результат [ManifestStore.write].
     */
    fun write(
        envelopeBytes: ByteArray,
        verified: VerifyResult.Valid,
        winningChannel: String,
    ): Boolean {
        // The record is built without checking that envelopeBytes produced verified. The caller
        // must pass the matching pair.
        val record = Record(
            cacheSchema = CACHE_SCHEMA,
            envelopeJson = envelopeBytes.decodeToString(),
            version = verified.manifest.version,
            cachedAtMs = now().toEpochMilli(),
            winningChannel = winningChannel,
        )
        return store.write(KEY, json.encodeToString(Record.serializer(), record))
    }

    fun clear() {
        store.remove(KEY)
    }
}
