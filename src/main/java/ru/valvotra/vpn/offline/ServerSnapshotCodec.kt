/*
 * Turns a ServerSnapshot into JSON and back; decoding maps null, blank, unparseable or
 * wrong-version input to null, and wraps everything in runCatching so nothing is thrown.
 */
package ru.valvotra.vpn.offline

import kotlinx.serialization.json.Json

/**
 * Single encode/decode seam for [ServerSnapshot].
 *
 * Null = missing/unparseable/other-version. [decode] never throws.
 */
object ServerSnapshotCodec {

    const val SCHEMA_VERSION = 1

    private val json = Json {
        // Extra keys in the stored JSON are skipped instead of failing the whole decode.
        ignoreUnknownKeys = true
    }

    fun encode(s: ServerSnapshot): String = json.encodeToString(ServerSnapshot.serializer(), s)

    fun decode(raw: String?): ServerSnapshot? = runCatching {
        if (raw.isNullOrBlank()) return@runCatching null
        json.decodeFromString(ServerSnapshot.serializer(), raw)
            ?.takeIf { it.schemaVersion == SCHEMA_VERSION }
    }.getOrNull()
}
