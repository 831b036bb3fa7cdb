/*
 * Holds one promo banner's text, link, display window and per-day and per-window show limits.
 */
package ru.valvotra.vpn.promo

import java.time.LocalDate

/**
 * Промо-баннер. [scopeKey] = `${id}_$campaignId`.
 */
data class BannerConfig(
    val id: Int,
    val type: BannerType,
    val enabled: Boolean,
    val title: String,
    val subtitle: String,
    val buttonText: String,
    val url: String?,
    val windowMode: WindowMode,
    val daysBefore: Int,
    val daysAfter: Int,
    val dateFrom: LocalDate?,
    val dateTo: LocalDate?,
    val maxPerDay: Int,
    val maxPerWindow: Int,
    val allowNeverAsk: Boolean,
    val campaignId: String,
    val priority: Int,
    val updatedAt: String,
) {
    /**
     * For example, id 5 with campaignId "spring" gives "5_spring"; the getter builds it again on
     * each read.
     */
    val scopeKey: String get() = "${id}_$campaignId"
}
