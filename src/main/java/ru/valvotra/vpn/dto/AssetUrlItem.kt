/*
 * Mutable asset URL record whose addedTime is set at construction and lastUpdated starts at -1.
 */
package ru.valvotra.vpn.dto

data class AssetUrlItem(
        var remarks: String = "",
        var url: String = "",
        val addedTime: Long = System.currentTimeMillis(),
        var lastUpdated: Long = -1,
        var locked: Boolean? = false
)
