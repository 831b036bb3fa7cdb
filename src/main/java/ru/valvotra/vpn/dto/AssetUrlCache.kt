/*
 * Pairs a guid string with one asset URL item.
 */
package ru.valvotra.vpn.dto

data class AssetUrlCache(
    val guid: String,
    val assetUrl: AssetUrlItem,
)
