/*
 * Reads a server flag that may arrive as a JSON boolean, a number or a string, and falls back to
 * false for anything it cannot read. Other decoders just read a plain boolean.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

/** Флаг, который сервер шлёт как true/false, 1/0 или строкой ("true", "1"). */
object FlexBooleanSerializer : KSerializer<Boolean> {
    override val descriptor = PrimitiveSerialDescriptor("FlexBoolean", PrimitiveKind.BOOLEAN)

    override fun serialize(encoder: Encoder, value: Boolean) = encoder.encodeBoolean(value)

    override fun deserialize(decoder: Decoder): Boolean {
        if (decoder !is JsonDecoder) return decoder.decodeBoolean()
        val element = decoder.decodeJsonElement()
        // Arrays, objects and JSON null read as false instead of failing the whole response.
        if (element !is JsonPrimitive || element is JsonNull) return false
        val text = element.content.trim().lowercase()
        // Case is ignored and "yes" also counts as true. For example, "TRUE" and "2" give true,
        // while "0", "0.0" and "no" give false.
        return text == "true" || text == "yes" || (text.toDoubleOrNull()?.let { it != 0.0 } ?: false)
    }
}
