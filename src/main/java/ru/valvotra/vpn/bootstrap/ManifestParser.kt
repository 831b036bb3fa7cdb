package ru.valvotra.vpn.bootstrap

import android.util.Log
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

/**
 * Разбор манифеста. Если манифест целиком не декодируется, из него
 * выбрасываются битые записи секций roads/tactics/service_entries/ru_bypass
 * и разбор повторяется.
 */
object ManifestParser {
    private const val TAG = "ManifestParser"

    private const val SERVICE_ENTRIES = "service_entries"
    private const val ROADS = "roads"
    private const val TACTICS = "tactics"
    private const val RU_BYPASS = "ru_bypass"

    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Разбирает [payloadBytes] в [Manifest]. Возвращает `null`, если данных нет
     * или манифест не декодируется даже без битых записей.
     */
    fun parse(payloadBytes: ByteArray): Manifest? {
        if (payloadBytes.isEmpty()) return null
        val payload = payloadBytes.decodeToString()
        // Decode in full first. Cleanup runs only if this fails, so a valid manifest is never
        // logged.
        decode(payload)?.let { return it }

        // A payload whose top level is not a JSON object returns null with no cleanup.
        val original = runCatching { json.parseToJsonElement(payload) }.getOrNull()
            as? JsonObject ?: return null
        val trimmed = withoutBrokenRecords(original)
        // Fields outside the four sections are left as they are, so a broken one still makes this
        // decode fail and parse returns null.
        val manifest = decode(json.encodeToString(JsonObject.serializer(), JsonObject(trimmed))) ?: return null

        // Example: roads had 5 entries and 2 remain, and tactics of 1 was dropped, so the count is
        // 3.
        Log.w(
            TAG,
            "note taken without ${original.dropped(trimmed)} broken record(s) of " +
                "$ROADS/$TACTICS/$SERVICE_ENTRIES/$RU_BYPASS",
        )
        return manifest
    }

    /** Сколько записей выброшенных секций потеряно при очистке. */
    private fun JsonObject.dropped(trimmed: Map<String, JsonElement>): Int =
        listOf(ROADS, TACTICS, SERVICE_ENTRIES, RU_BYPASS).sumOf { key ->
            recordsIn(this[key]) - recordsIn(trimmed[key])
        }

    /** Число записей в секции: размер массива, 1 для одиночного значения, 0 если секции нет. */
    private fun recordsIn(section: JsonElement?): Int = when (section) {
        // An absent section counts 0, so a section removed entirely counts all of its records.
        null -> 0
        is JsonArray -> section.size
        else -> 1
    }

    private fun decode(payload: String): Manifest? =
        runCatching { json.decodeFromString(Manifest.serializer(), payload) }.getOrNull()

    /**
     * Копия [original], в которой из массивов roads/service_entries убраны
     * недекодируемые элементы, а недекодируемые tactics/ru_bypass опущены.
     * Остальные поля переносятся как есть.
     */
    private fun withoutBrokenRecords(original: JsonObject): Map<String, JsonElement> =
        buildMap {
            for ((field, sectionValue) in original) when (field) {
                // A roads value that is not an array becomes an empty array instead of being
                // dropped.
                ROADS -> put(field, decodableRecords(sectionValue, RoadEntry.serializer()))
                SERVICE_ENTRIES -> put(
                    field,
                    decodableRecords(sectionValue, ServiceEntry.serializer()),
                )

                // Tactics is kept whole or omitted. If Manifest requires the field, the second
                // decode fails.
                TACTICS -> if (decodes(sectionValue, TacticsEntry.serializer()))
                    put(field, sectionValue)

                RU_BYPASS -> if (decodes(sectionValue, RuBypassEntry.serializer()))
                    put(field, sectionValue)

                else -> put(field, sectionValue)
            }
        }

    /** Элементы массива [element], которые декодируются [serializer]; не массив — пустой массив. */
    private fun <T> decodableRecords(
        element: JsonElement?,
        serializer: KSerializer<T>,
    ): JsonElement =
        JsonArray((element as? JsonArray ?: JsonArray(emptyList())).filter { decodes(it, serializer) })

    /** `true`, если [element] декодируется [serializer] без ошибок. */
    private fun <T> decodes(element: JsonElement, serializer: KSerializer<T>): Boolean =
        runCatching {
            // Each check re-encodes the element to text, once per array element.
            json.decodeFromString(serializer, json.encodeToString(JsonElement.serializer(), element))
        }.isSuccess
}
