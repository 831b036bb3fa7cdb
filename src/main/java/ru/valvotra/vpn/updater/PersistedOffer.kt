package ru.valvotra.vpn.updater

/**
 * The persisted minimum of an already-found update offer: the fields the offer
 * panel and the download need.
 */
data class PersistedOffer(
    val foundVersionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val isRequired: Boolean,
)
