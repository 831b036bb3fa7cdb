/*
 * Describes the update-check JSON payload, mapping its snake_case keys onto camelCase properties
 * for kotlinx.serialization decoding.
 */
package ru.valvotra.vpn.data.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only required, apkSha256 and apkSize have defaults, so only those keys may be absent from the
 * JSON; decoding fails if any of the other five is missing.
 */
@Serializable
data class UpdateCheckResponse(
    val version: String,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("apk_filename") val apkFilename: String,
    @SerialName("apk_url") val apkUrl: String,
    @SerialName("release_notes") val releaseNotes: String,
    val required: Boolean = false,
    @SerialName("apk_sha256") val apkSha256: String = "",
    @SerialName("apk_size") val apkSize: Long = 0
)
