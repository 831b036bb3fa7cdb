package ru.valvotra.vpn.ui.compose.viewmodel

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import ru.valvotra.vpn.data.model.PaymentMethod
import ru.valvotra.vpn.data.model.PaymentRecord
import ru.valvotra.vpn.data.repository.ProfilePrivateStore

/** Потолок размера конверта в байтах UTF-8. */
internal const val PRIVATE_MAX_BYTES = 32 * 1024
/**
 * keepOnlyOwner sweeps only these keys. A record under any other key keeps a foreign owner's data.
 */
private val PRIVATE_KEYS = listOf(PRIVATE_SEATS, PRIVATE_METHODS, PRIVATE_HISTORY)

/** Максимальный возраст конверта: 30 дней. */
const val PRIVATE_MAX_AGE_MS = 30L * 24 * 60 * 60 * 1000

const val PRIVATE_SEATS = "seats"
const val PRIVATE_METHODS = "methods"
const val PRIVATE_HISTORY = "history"

const val SEATS_SCHEMA = 2
const val METHODS_SCHEMA = 1
const val HISTORY_SCHEMA = 1

/**
 * This stays below PRIVATE_MAX_ROWS (64), so a saved history passes the row cap when opened.
 */
const val HISTORY_KEEP = 50

/** Json для конвертов: неизвестные ключи игнорируются. */
private val PRIVATE_JSON = Json { ignoreUnknownKeys = true }

/**
 * Упаковывает данные в конверт (схема, владелец, время). Возвращает строку
 * или null, если она не влезает в [PRIVATE_MAX_BYTES].
 */
fun sealPrivate(schema: Int, owner: Long, at: Long, data: JsonElement): String? {
    val box = buildJsonObject {
        put("v", schema)
        put("owner", owner)
        put("at", at)
        put("data", data)
    }.toString()
    // The limit is in bytes, and each Cyrillic letter takes two.
    val fits = box.toByteArray(Charsets.UTF_8).size <= PRIVATE_MAX_BYTES
    return if (fits) box else null
}

/**
 * Открывает конверт. Битый, чужой, просроченный или другой схемы → null.
 * Хранилище не трогает.
 */
fun openPrivate(raw: String?, schema: Int, owner: Long?, now: Long): JsonElement? {
    if (raw == null) return null
    if (owner == null || owner <= 0) return null
    // Oversized input is rejected before it is parsed.
    if (raw.toByteArray(Charsets.UTF_8).size > PRIVATE_MAX_BYTES) return null
    return runCatching { openBox(raw, schema, owner, now) }.getOrNull()
}

private fun openBox(raw: String, schema: Int, owner: Long, now: Long): JsonElement? {
    // Ошибки разбора ловит runCatching в openPrivate.
    val obj = PRIVATE_JSON.parseToJsonElement(raw).jsonObject
    val v = obj["v"]?.jsonPrimitive?.intOrNull
    if (v != schema) return null            // другая схема
    val fileOwner = obj["owner"]?.jsonPrimitive?.longOrNull
    if (fileOwner == null || fileOwner <= 0) return null
    if (fileOwner != owner) return null     // чужой — молчим
    val at = obj["at"]?.jsonPrimitive?.longOrNull
    // Future timestamps are rejected. An age of exactly PRIVATE_MAX_AGE_MS still passes.
    if (at == null || at > now) return null
    if (now - at > PRIVATE_MAX_AGE_MS) return null
    val data = obj["data"] ?: return null
    // Arrays at any depth are capped at 64 rows and strings at 64 UTF-16 chars. Numbers and
    // booleans are not limited.
    if (!fits(data)) return null
    return data
}

/** Рекурсивно ограничивает число элементов массивов и длину строковых значений. */
private fun fits(element: JsonElement): Boolean = when (element) {
    is JsonArray -> element.size <= PRIVATE_MAX_ROWS && element.all { fits(it) }
    is JsonObject -> element.values.all { fits(it) }
    is JsonPrimitive -> !element.isString || element.content.length <= PRIVATE_MAX_TEXT
}

const val PRIVATE_MAX_TEXT = 64
const val PRIVATE_MAX_ROWS = 64

/**
 * Читает и декодирует запись владельца; нечитаемую или неподходящую запись
 * удаляет из хранилища.
 */
fun <T> readPrivate(
    store: ProfilePrivateStore,
    key: String,
    schema: Int,
    owner: Long?,
    now: Long,
    decode: (JsonElement) -> T?,
): T? {
    if (owner == null || owner <= 0) return null
    val raw = store.read(key) ?: return null
    // A decode exception counts as failure. Any failure, including a foreign owner or an expired
    // envelope, deletes the key.
    val decoded = openPrivate(raw, schema, owner, now)?.let { runCatching { decode(it) }.getOrNull() }
    // Неразобранное не оставляем в хранилище.
    if (decoded == null) store.remove(key)
    return decoded
}

fun writePrivate(
    store: ProfilePrivateStore,
    key: String,
    schema: Int,
    owner: Long?,
    now: Long,
    data: JsonElement?,
): Boolean {
    // An unusable owner never touches the store.
    if (owner == null || owner <= 0) return false
    // Null data means delete, which counts as success.
    if (data == null) {
        store.remove(key)
        return true
    }
    val box = sealPrivate(schema, owner, now, data)
    // When the data is too large, the old record is removed so stale data is not read back, and
    // the write reports failure.
    if (box == null) {
        store.remove(key)
        return false
    }
    return store.write(key, box)
}

/** Удаляет записи, владелец которых не совпадает с [owner] или не читается. */
fun keepOnlyOwner(store: ProfilePrivateStore, owner: Long) {
    for (key in PRIVATE_KEYS) {
        val raw = store.read(key) ?: continue
        // Only the owner is checked here; schema and age are left to openPrivate. Unparseable
        // records are removed.
        val fileOwner = runCatching {
            PRIVATE_JSON.parseToJsonElement(raw).jsonObject["owner"]?.jsonPrimitive?.longOrNull
        }.getOrNull()
        if (fileOwner == null || fileOwner != owner) store.remove(key)
    }
}

/** Активные способы оплаты с id > 0, не больше [PRIVATE_MAX_ROWS]; пусто → null. */
fun methodsToPrivate(methods: List<PaymentMethod>): JsonElement? {
    val kept = methods.filter { it.isActive && it.id > 0 }.take(PRIVATE_MAX_ROWS)
    if (kept.isEmpty()) return null
    return PRIVATE_JSON.encodeToJsonElement(ListSerializer(PaymentMethod.serializer()), kept)
}

fun methodsFromPrivate(data: JsonElement): List<PaymentMethod>? {
    val kept = PRIVATE_JSON.decodeFromJsonElement(
        ListSerializer(PaymentMethod.serializer()), data,
    )
    // One inactive row or one with id ≤ 0 rejects the whole list, which readPrivate then deletes.
    return kept.takeIf { it.isNotEmpty() && it.all { m -> m.isActive && m.id > 0 } }
}

/** Записи с id > 0 и датой создания, не больше [HISTORY_KEEP]; пусто → null. */
fun historyToPrivate(records: List<PaymentRecord>): JsonElement? {
    val kept = records.filter { it.id > 0 && it.createdAt.isNotBlank() }.take(HISTORY_KEEP)
    if (kept.isEmpty()) return null
    return PRIVATE_JSON.encodeToJsonElement(ListSerializer(PaymentRecord.serializer()), kept)
}

fun historyFromPrivate(data: JsonElement): List<PaymentRecord>? {
    val kept = PRIVATE_JSON.decodeFromJsonElement(ListSerializer(PaymentRecord.serializer()), data)
    val fits = kept.all { it.id > 0 && it.createdAt.isNotBlank() }
    // A list longer than HISTORY_KEEP is rejected, not trimmed.
    return kept.takeIf { it.isNotEmpty() && it.size <= HISTORY_KEEP && fits }
}
