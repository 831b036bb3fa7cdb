package ru.valvotra.vpn.data.model

/** Состояние загрузки обновления. */
enum class DownloadState { IDLE, AVAILABLE, DOWNLOADING, VERIFYING, DOWNLOADED, INSTALLING, ERROR }
