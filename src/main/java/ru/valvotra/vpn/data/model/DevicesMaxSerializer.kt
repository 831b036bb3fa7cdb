/*
 * Reads a device cap that the server may send as a number or as a numeric string, and turns
 * anything unusable into null. Only JSON input gets this lenient reading.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.ExperimentalSerializationApi
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Потолок устройств: число или строка с числом; всё прочее (null, мусор, не больше 0) — null. */
object DevicesMaxSerializer : KSerializer<Int?> {
    override val descriptor = PrimitiveSerialDescriptor("DevicesMax", PrimitiveKind.INT)

    @OptIn(ExperimentalSerializationApi::class)
    override fun serialize(encoder: Encoder, value: Int?) {
        if (value == null) encoder.encodeNull() else encoder.encodeInt(value)
    }

    override fun deserialize(decoder: Decoder): Int? {
        // Outside JSON the value is read as a plain int, with no check that it is positive.
        if (decoder !is JsonDecoder) return decoder.decodeInt()
        val element = decoder.decodeJsonElement()
        if (element !is JsonPrimitive || element is JsonNull) return null
        // The text is parsed as a Double first, so "1e3" gives 1000 and 2.9 gives 2, while "0",
        // "-1" and "abc" all give null.
        return element.content.trim().toDoubleOrNull()?.toInt()?.takeIf { it > 0 }
    }
}
