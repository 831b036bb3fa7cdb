package ru.valvotra.vpn.updater

/**
 * Progress helpers for the APK body download.
 *
 * Converts downloaded/total byte counts to an integer percent for the
 * UI progress bar (-1 = indeterminate when the total is unknown).
 */
object DownloadProgress {

    /** Returns percent in [0, 100], or `-1` (indeterminate) when [total] is unknown (≤ 0). */
    fun bytesToPercent(done: Long, total: Long): Int =
        if (total > 0L) ((done * 100L) / total).toInt().coerceIn(0, 100)
        else -1
}
