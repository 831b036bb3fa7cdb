/*
 * Parses subscription date strings into UTC instants and turns them into an activity check and a
 * display snapshot. isSubscriptionEffectivelyActive relies on parseFlexibleDate.
 * calculateSubscriptionProgress uses its own local parser, which tries the same three formats in
 * the same order. It then derives progress, remaining time, labels and freeze mode from the start,
 * the end and the current clock.
 */
package ru.valvotra.vpn.ui.compose.utils

import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

import ru.valvotra.vpn.data.model.SubscriptionInfo

// ---------- Subscription progress / freeze ----------

data class SubscriptionProgress(
    val progress: Float,
    val daysRemaining: Long,
    val hoursRemaining: Long,
    val totalDays: Long,
    val startDateLabel: String,
    val endDateLabel: String,
    val isTrial: Boolean,
    val isFreezeMode: Boolean,
    val expiryMs: Long,
)

/**
 * True only when status is exactly "active" and the expiry parses to an instant after the current
 * clock. A null subscription, a blank or missing expiry, or an unparseable expiry all give false.
 */
fun isSubscriptionEffectivelyActive(subscription: SubscriptionInfo?): Boolean {
    if (subscription == null) return false
    if (subscription.status != "active") return false
    val ex = subscription.expiresAt?.takeIf { it.isNotBlank() } ?: return false
    return runCatching {
        // This return leaves the whole function, because runCatching is inline, so an unparseable
        // date yields false directly.
        val exp = parseFlexibleDate(ex) ?: return false
        exp.toEpochMilli() > System.currentTimeMillis()
    }.getOrDefault(false)
}

// Tries ISO-8601, then "yyyy-MM-dd HH:mm:ss", then the leading date part; all read as UTC.
fun parseFlexibleDate(raw: String): Instant? {
    val instantResult = runCatching {
        return@runCatching Instant.parse(raw)
    }
    if (instantResult.isSuccess) return instantResult.getOrNull()
    val dateTimeResult = runCatching {
        return@runCatching LocalDateTime.parse(raw, DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")).toInstant(ZoneOffset.UTC)
    }
    if (dateTimeResult.isSuccess) return dateTimeResult.getOrNull()
    val dateResult = runCatching {
        // take(10) keeps only the leading date part, so any time or zone text after it is ignored
        // and the result is midnight UTC.
        return@runCatching LocalDate.parse(raw.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant()
    }
    if (dateResult.isSuccess) return dateResult.getOrNull()
    return null
}

fun calculateSubscriptionProgress(startIso: String?, endIso: String?, plan: String?): SubscriptionProgress {
    fun parseFlexible(raw: String): Instant? {
        runCatching { return Instant.parse(raw) }
        runCatching {
            val f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
            return LocalDateTime.parse(raw, f).toInstant(ZoneOffset.UTC)
        }
        runCatching {
            return LocalDate.parse(raw.take(10)).atStartOfDay(ZoneOffset.UTC).toInstant()
        }
        return null
    }

    val dateDf = DateTimeFormatter.ofPattern("dd.MM.yyyy").withZone(ZoneOffset.UTC)
    val now = Instant.now()
    val startInstant = startIso?.let { parseFlexible(it) }
    val endInstant = endIso?.let { parseFlexible(it) }

    // If either bound is missing or unparseable, the result is an all-zero snapshot with empty
    // labels, not trial and not in freeze mode.
    if (startInstant == null || endInstant == null) {
        return SubscriptionProgress(0f, 0L, 0L, 0L, "", "", false, false, 0L)
    }

    val totalDuration = endInstant.toEpochMilli() - startInstant.toEpochMilli()
    val elapsed = now.toEpochMilli() - startInstant.toEpochMilli()
    val remainingMs = (endInstant.toEpochMilli() - now.toEpochMilli()).coerceAtLeast(0L)

    // Example: a 30-day range with 15 days elapsed gives 0.5. Before the start, the value clamps
    // to 0, and after the end, to 1. A zero or reversed range counts as finished.
    val progress = if (totalDuration > 0) (elapsed.toFloat() / totalDuration.toFloat()).coerceIn(0f, 1f) else 1f
    val daysRemaining = (remainingMs / (1000L * 60 * 60 * 24)).coerceAtLeast(0L)
    // This is the total number of hours left, not the remainder after whole days: 50 hours left
    // gives daysRemaining 2 and hoursRemaining 50.
    val hoursRemaining = (remainingMs / (1000L * 60 * 60)).coerceAtLeast(0L)
    // Floored to at least 1, so a same-day or reversed range still reports one day.
    val totalDays = (totalDuration / (1000L * 60 * 60 * 24)).coerceAtLeast(1L)

    val isTrial = plan == "trial"
    // Freeze applies to every trial, and to any plan with under 72 whole hours left: 71 hours
    // gives true, 72 gives false.
    val isFreeze = isTrial || hoursRemaining < 72L

    // Labels use dd.MM.yyyy in UTC and fall back to an empty string if formatting throws.
    val startLabel = runCatching { dateDf.format(startInstant) }.getOrDefault("")
    val endLabel = runCatching { dateDf.format(endInstant) }.getOrDefault("")

    return SubscriptionProgress(
        progress = progress,
        daysRemaining = daysRemaining,
        hoursRemaining = hoursRemaining,
        totalDays = totalDays,
        startDateLabel = startLabel,
        endDateLabel = endLabel,
        isTrial = isTrial,
        isFreezeMode = isFreeze,
        expiryMs = endInstant.toEpochMilli(),
    )
}
