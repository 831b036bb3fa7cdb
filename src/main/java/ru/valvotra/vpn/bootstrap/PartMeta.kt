/*
 * Serializable record of a partial download's source URL, expected SHA-256 and size, and bytes
 * written so far.
 */
package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.Serializable

@Serializable
data class PartMeta(
    val url: String,
    val expectedSha256: String,
    val expectedSize: Long,
    val bytesWritten: Long,
)
