package ru.valvotra.vpn.bootstrap

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Pure-data descriptor of the latest client app, serialized with
 * snake_case field names. All fields are required.
 */
@Serializable
data class AppDescriptor(
    @SerialName("version_name") val versionName: String,
    @SerialName("version_code") val versionCode: Int,
    @SerialName("apk_sha256") val apkSha256: String,
    @SerialName("apk_size") val apkSize: Long,
    @SerialName("apk_urls") val apkUrls: List<String>,
    @SerialName("min_android_sdk") val minAndroidSdk: Int,
    val required: Boolean,
)
