package ru.valvotra.vpn.promo

import java.time.LocalDate
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject

object BannerParser {

    /**
     * coerceInputValues makes a null or unknown value for a non-nullable field that has a default
     * fall back to that default, rather than failing the whole element.
     */
    private val json = Json { ignoreUnknownKeys = true; isLenient = true; coerceInputValues = true }

    private const val TITLE_MAX = 30
    private const val SUBTITLE_MAX = 60
    private const val BUTTON_MAX = 12
    /**
     * Campaign ids may use only lowercase Latin letters, digits and hyphens, 1 to 64 characters
     * long.
     */
    private val CAMPAIGN_RE = Regex("^[a-z0-9-]{1,64}\$")
    /**
     * Promo links must be https t.me links, and the path allows no '?', '.' or '#', so query
     * strings are rejected.
     */
    private val PROMO_URL_RE = Regex("^https://t\\.me/[A-Za-z0-9_+/=-]+\$")
    /**
     * Accepts any https URL that contains no whitespace.
     */
    private val HTTPS_RE = Regex("^https://[^\\s]+\$")
    private const val PRIORITY_MAX = 100
    private const val PROMO_DAYS_MAX = 7
    private const val PROMO_MAX_PER_DAY = 3
    private const val PROMO_MAX_PER_WINDOW = 10
    /**
     * Both spans are counted as ChronoUnit.DAYS between the two dates, so a window from the 1st to
     * the 31st of a month has a span of 30.
     */
    private const val PROMO_SPAN_MAX_DAYS = 31L
    private const val IMPORTANT_SPAN_MAX_DAYS = 366L

    fun parseEnvelope(rawJson: String?): List<BannerConfig>? {
        if (rawJson.isNullOrBlank()) return null
        // Both a syntax error and a root that is not an object end as null here.
        val root = runCatching { json.parseToJsonElement(rawJson) }.getOrNull() as? JsonObject
            ?: return null
        // A missing or non-array "banners" field also yields null, not an empty list.
        val arr = root["banners"] as? JsonArray ?: return null
        // Некорректные баннеры пропускаются, остальные сохраняются
        return arr.mapNotNull { el ->
            runCatching {
                val dto = json.decodeFromJsonElement(BannerConfigDto.serializer(), el)
                toDomain(dto)
            }.getOrNull()
        }
    }

    fun parseBanners(rawJson: String?): List<BannerConfig> = parseEnvelope(rawJson) ?: emptyList()

    private fun toDomain(d: BannerConfigDto): BannerConfig? {
        val type = when (d.type) {
            "promo" -> BannerType.PROMO
            "important" -> BannerType.IMPORTANT
            else -> return null
        }
        // Title and subtitle must be non-empty, while the button text may be empty.
        if (d.title.length !in 1..TITLE_MAX) return null
        if (d.subtitle.length !in 1..SUBTITLE_MAX) return null
        if (d.buttonText.length > BUTTON_MAX) return null
        if (!CAMPAIGN_RE.matches(d.campaignId)) return null
        if (d.priority !in 0..PRIORITY_MAX) return null

        // A missing or blank date is allowed as null, but a non-blank date that is not ISO
        // yyyy-MM-dd rejects the banner.
        val from = parseDateOrFail(d.dateFrom); if (from == null && !d.dateFrom.isNullOrBlank()) return null
        val to = parseDateOrFail(d.dateTo); if (to == null && !d.dateTo.isNullOrBlank()) return null

        val mode = when (d.windowMode) {
            "always" -> WindowMode.ALWAYS
            "monthly" -> WindowMode.MONTHLY
            "dates" -> WindowMode.DATES
            else -> return null
        }

        val url: String? = when (type) {
            BannerType.PROMO -> {
                val u = d.url ?: return null
                if (u.isBlank() || !PROMO_URL_RE.matches(u)) return null
                // Promo banners cannot use "always"; they need a monthly or date window.
                if (mode != WindowMode.MONTHLY && mode != WindowMode.DATES) return null
                if (mode == WindowMode.MONTHLY) {
                    // With daysBefore 3 and daysAfter 2, BannerPolicy shows the banner on the last
                    // three days of a month and the first two of the next.
                    if (d.daysBefore !in 0..PROMO_DAYS_MAX) return null
                    if (d.daysAfter !in 0..PROMO_DAYS_MAX) return null
                }
                if (mode == WindowMode.DATES && !datesValid(from, to, PROMO_SPAN_MAX_DAYS)) return null
                // A limit of 0 passes here, but BannerPolicy then never shows the banner, because
                // any day's count is already at least 0.
                if (d.maxPerDay !in 0..PROMO_MAX_PER_DAY) return null
                if (d.maxPerWindow !in 0..PROMO_MAX_PER_WINDOW) return null
                u
            }
            BannerType.IMPORTANT -> {
                // For important banners the link is optional; a blank value is treated as absent.
                val u = d.url?.takeUnless { it.isBlank() }
                if (u != null && !HTTPS_RE.matches(u)) return null
                if (mode != WindowMode.ALWAYS && mode != WindowMode.DATES) return null
                if (mode == WindowMode.DATES && !datesValid(from, to, IMPORTANT_SPAN_MAX_DAYS)) return null
                u
            }
        }

        return BannerConfig(
            id = d.id,
            type = type,
            enabled = d.enabled,
            title = d.title,
            subtitle = d.subtitle,
            buttonText = d.buttonText,
            url = url,
            windowMode = mode,
            // Для важных баннеров окно и лимиты показов фиксированы.
            daysBefore = if (type == BannerType.PROMO) d.daysBefore else 0,
            daysAfter = if (type == BannerType.PROMO) d.daysAfter else 0,
            dateFrom = from,
            dateTo = to,
            maxPerDay = if (type == BannerType.PROMO) d.maxPerDay else 1,
            maxPerWindow = if (type == BannerType.PROMO) d.maxPerWindow else 1,
            allowNeverAsk = d.allowNeverAsk,
            campaignId = d.campaignId,
            priority = d.priority,
            updatedAt = d.updatedAt,
        )
    }

    /**
     * Returns null both when the date is absent and when it cannot be parsed, so callers check the
     * raw string to tell these apart.
     */
    private fun parseDateOrFail(s: String?): LocalDate? = if (s.isNullOrBlank()) null else runCatching { LocalDate.parse(s) }.getOrNull()

    private fun datesValid(
        from: java.time.LocalDate?,
        to: java.time.LocalDate?,
        maxSpanDays: Long,
    ): Boolean {
        // Date windows require both ends; a single-day window (from equals to) has span 0 and is
        // valid.
        if (from == null || to == null) return false
        if (from.isAfter(to)) return false
        val span = java.time.temporal.ChronoUnit.DAYS.between(from, to)
        return span <= maxSpanDays
    }
}
