package ru.valvotra.vpn.data.model

/**
 * Every field has a default, so UpdateInfo() gives isAvailable false with IDLE check and download
 * states.
 */
data class UpdateInfo(
    val isAvailable: Boolean = false,
    val version: String = "",
    val versionCode: Int = 0,
    val releaseNotes: String = "",
    val apkUrl: String = "",
    val isRequired: Boolean = false,
    val downloadState: DownloadState = DownloadState.IDLE,
    val downloadProgress: Int = 0,
    val checkState: CheckState = CheckState.IDLE,
    val lastError: String? = null,
    /** Set in-session once a legacy download is staged, so the offer shows "Install". */
    val isDownloaded: Boolean = false,
)
