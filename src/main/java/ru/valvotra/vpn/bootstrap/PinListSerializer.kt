package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.builtins.serializer
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonTransformingSerializer

/**
 * Accepts a single pin string, an array of pins, or null and normalizes
 * all of them into `List<String>` (null becomes an empty list).
 */
internal object PinListSerializer : JsonTransformingSerializer<List<String>>(
    ListSerializer(String.serializer())
) {
    /**
     * Only decoding is transformed; encoding still writes a plain JSON array.
     */
    override fun transformDeserialize(element: JsonElement): JsonElement {
        // A lone pin "abc" becomes ["abc"] and JSON null becomes [], so the list serializer always
        // receives an array.
        val normalized = when (element) {
            is JsonArray -> element
            is JsonNull -> JsonArray(emptyList())
            else -> JsonArray(listOf(element))
        }
        return normalized
    }
}
