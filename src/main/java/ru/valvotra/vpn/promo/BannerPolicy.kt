/*
 * Picks which banner to show for a trigger and records user reactions in a key-value
 * BannerStateStore, with all per-banner state stored under keys built from the banner's scopeKey.
 * decide keeps configs of the type wanted for the context whose window covers today and whose
 * gates pass, then takes the highest-ranked one. onShow, onSwipe, onTap and onNeverAsk write the
 * counters and flags that those gates later read, so the daily and window limits hold only if
 * onShow runs for each banner actually displayed. A promo banner's move into a new window is
 * written only in onShow, while effectiveNotapStreak anticipates that move when reading.
 */
package ru.valvotra.vpn.promo

import java.time.LocalDate

object BannerPolicy {

    /**
     * Number of windows that had at least one show after which a promo banner stops passing; a tap
     * silences promo banners outright, so these are windows without a tap.
     */
    private const val FATIGUE_LIMIT = 3

    fun decide(
        ctx: TriggerContext,
        now: LocalDate,
        configs: List<BannerConfig>,
        store: BannerStateStore,
    ): BannerDecision {
        if (configs.isEmpty()) return BannerDecision.None
        // При открытии приложения показываются только важные баннеры
        val wanted = if (ctx == TriggerContext.APP_OPEN) BannerType.IMPORTANT else BannerType.PROMO
        // The comparator sorts in descending order, so the minimum is the banner with the highest
        // priority, then the latest updatedAt, then the smallest id.
        val best = configs
            .filter { it.type == wanted && it.enabled && windowActive(it, now) && passesGates(it, now, store) }
            .minWithOrNull(
                compareByDescending<BannerConfig> { it.priority }
                    .thenByDescending { it.updatedAt }
                    .thenBy { it.id }
            )
            ?: return BannerDecision.None
        return BannerDecision.Show(best)
    }

    fun onShow(banner: BannerConfig, now: LocalDate, store: BannerStateStore) {
        val k = banner.scopeKey
        val day = now.toEpochDay()
        store.setInt(dayShownCountKey(k), shownToday(store, k, day) + 1)
        store.setLong(lastShownDayKey(k), day)
        if (banner.type == BannerType.PROMO) {
            // The rollover runs first so that, on entering a new window, the count is reset to 0
            // before this show adds 1.
            commitWindowRollover(banner, now, store, k)
            store.setInt(windowShownCountKey(k), store.getInt(windowShownCountKey(k), 0) + 1)
        }
        // The total and tap counters are written but not read anywhere in this object.
        store.setInt(shownTotalKey(k), store.getInt(shownTotalKey(k), 0) + 1)
    }

    fun onSwipe(banner: BannerConfig, now: LocalDate, store: BannerStateStore) {
        val k = banner.scopeKey
        when (banner.type) {
            // Dismissal stores only the current window key, so the banner can return once
            // windowKey changes.
            BannerType.PROMO -> store.setString(dismissedWindowKey(k), windowKey(banner, now))
            // Swiping an important banner snoozes it for the rest of this epoch day.
            BannerType.IMPORTANT -> store.setLong(snoozedDayKey(k), now.toEpochDay())
        }
    }

    fun onTap(banner: BannerConfig, store: BannerStateStore) {
        val k = banner.scopeKey
        store.setInt(tapCountKey(k), store.getInt(tapCountKey(k), 0) + 1)
        if (banner.type == BannerType.PROMO) {
            // Nothing in this object clears this flag, so one tap stops a promo banner for good.
            store.setBool(tapSilencedKey(k), true)
        }
    }

    fun onNeverAsk(banner: BannerConfig, store: BannerStateStore) {
        store.setBool(neverKey(banner.scopeKey), true)
    }

    private fun windowActive(config: BannerConfig, now: LocalDate): Boolean = when (config.windowMode) {
        WindowMode.ALWAYS -> true
        WindowMode.DATES -> {
            val from = config.dateFrom
            val to = config.dateTo
            from != null && to != null && !now.isBefore(from) && !now.isAfter(to)
        }
        WindowMode.MONTHLY -> {
            // Последние daysBefore дней месяца или первые daysAfter дней
            val day = now.dayOfMonth
            // In a 30-day month with daysBefore 3 and daysAfter 2, days 28 to 30 and days 1 to 2
            // are active; daysBefore 0 never matches the end of the month.
            day > now.lengthOfMonth() - config.daysBefore || day <= config.daysAfter
        }
    }

    private fun windowKey(config: BannerConfig, now: LocalDate): String = when (config.windowMode) {
        WindowMode.ALWAYS -> "${config.id}:always"
        // A date window is identified by its start date, so moving dateFrom starts a new window
        // with fresh counts.
        WindowMode.DATES -> "${config.id}:${config.dateFrom}"
        WindowMode.MONTHLY -> {
            // Дни в конце месяца относятся к окну следующего месяца
            val date = if (now.dayOfMonth > now.lengthOfMonth() - config.daysBefore) now.plusMonths(1) else now
            "%04d-%02d".format(date.year, date.monthValue)
        }
    }

    private fun passesGates(config: BannerConfig, now: LocalDate, store: BannerStateStore): Boolean {
        // The never-ask flag blocks banners of both types.
        if (store.getBool(neverKey(config.scopeKey), false)) return false
        return when (config.type) {
            BannerType.PROMO -> passesPromo(config, now, store)
            BannerType.IMPORTANT -> passesImportant(now, store, config.scopeKey)
        }
    }

    private fun passesPromo(config: BannerConfig, now: LocalDate, store: BannerStateStore): Boolean {
        val k = config.scopeKey
        if (store.getBool(tapSilencedKey(k), false)) return false
        if (effectiveNotapStreak(config, now, store) >= FATIGUE_LIMIT) return false
        val wk = windowKey(config, now)
        if (store.getString(dismissedWindowKey(k)) == wk) return false
        if (shownToday(store, k, now.toEpochDay()) >= config.maxPerDay) return false
        // windowCount returns 0 while the stored window is an older one, so a new window starts
        // with a clean count before onShow commits it.
        return windowCount(store, k, wk) < config.maxPerWindow
    }

    private fun passesImportant(now: LocalDate, store: BannerStateStore, k: String): Boolean {
        val day = now.toEpochDay()
        // -1 marks that no day is stored; an important banner passes at most once a day and not on
        // a day it was swiped.
        if (store.getLong(snoozedDayKey(k), -1L) == day) return false
        return store.getLong(lastShownDayKey(k), -1L) != day
    }

    // Серия окон без нажатия, включая ещё не зафиксированную смену окна
    private fun effectiveNotapStreak(config: BannerConfig, now: LocalDate, store: BannerStateStore): Int {
        val k = config.scopeKey
        val streak = store.getInt(notapStreakKey(k), 0)
        val stored = store.getString(windowKeyKey(k)) ?: return streak
        if (stored == windowKey(config, now)) return streak
        // If the stored window differs and had shows, the streak is counted as if the rollover
        // were already committed, matching what onShow will store.
        return if (store.getInt(windowShownCountKey(k), 0) >= 1) streak + 1 else streak
    }

    private fun commitWindowRollover(config: BannerConfig, now: LocalDate, store: BannerStateStore, k: String) {
        val wk = windowKey(config, now)
        val stored = store.getString(windowKeyKey(k))
        if (stored == wk) return
        // Only a window that had at least one show adds to the streak; the very first window
        // stored adds nothing.
        if (stored != null && store.getInt(windowShownCountKey(k), 0) >= 1) {
            store.setInt(notapStreakKey(k), store.getInt(notapStreakKey(k), 0) + 1)
        }
        store.setString(windowKeyKey(k), wk)
        store.setInt(windowShownCountKey(k), 0)
    }

    private fun shownToday(store: BannerStateStore, k: String, epochDay: Long): Int =
        if (store.getLong(lastShownDayKey(k), -1L) == epochDay) store.getInt(dayShownCountKey(k), 0) else 0

    private fun windowCount(store: BannerStateStore, k: String, wk: String): Int =
        if (store.getString(windowKeyKey(k)) == wk) store.getInt(windowShownCountKey(k), 0) else 0

    /**
     * For scopeKey "abc" and suffix "never", this yields "banner_abc_never".
     */
    private fun key(k: String, suffix: String) = "banner_${k}_$suffix"

    private fun neverKey(k: String) = key(k, "never")
    private fun lastShownDayKey(k: String) = key(k, "last_shown_day")
    private fun dayShownCountKey(k: String) = key(k, "day_shown_count")
    private fun windowKeyKey(k: String) = key(k, "window_key")
    private fun windowShownCountKey(k: String) = key(k, "window_shown_count")
    private fun dismissedWindowKey(k: String) = key(k, "dismissed_window")
    private fun tapSilencedKey(k: String) = key(k, "tap_silenced")
    private fun notapStreakKey(k: String) = key(k, "notap_streak")
    private fun snoozedDayKey(k: String) = key(k, "snoozed_day")
    private fun shownTotalKey(k: String) = key(k, "shown_total")
    private fun tapCountKey(k: String) = key(k, "tap_count")
}
