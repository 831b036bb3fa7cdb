package ru.valvotra.vpn.promo

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Сетевой DTO баннера.
 */
@Serializable
data class BannerConfigDto(
    val id: Int,
    val type: String = "",
    val enabled: Boolean = false,
    val title: String = "",
    val subtitle: String = "",
    @SerialName("button_text")
    val buttonText: String = "",
    val url: String? = null,
    @SerialName("window_mode")
    val windowMode: String = "",
    @SerialName("days_before")
    val daysBefore: Int = 3,
    @SerialName("days_after")
    val daysAfter: Int = 2,
    @SerialName("date_from")
    val dateFrom: String? = null,
    @SerialName("date_to")
    val dateTo: String? = null,
    @SerialName("max_per_day")
    val maxPerDay: Int = 1,
    @SerialName("max_per_window")
    val maxPerWindow: Int = 3,
    @SerialName("allow_never_ask")
    val allowNeverAsk: Boolean = false,
    @SerialName("campaign_id")
    val campaignId: String = "",
    val priority: Int = 0,
    @SerialName("updated_at")
    val updatedAt: String = "",
)
