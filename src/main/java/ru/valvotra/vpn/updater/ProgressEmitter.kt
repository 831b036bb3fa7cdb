package ru.valvotra.vpn.updater

/**
 * Integer-percent progress emitter that suppresses duplicates.
 *
 * Converts each byte-count tick to a percent and forwards it only when it
 * differs from the last one seen, so a flood of identical ticks produces a
 * single update.
 */
internal class ProgressEmitter(
    private val onPercent: (Int) -> Unit,
) {
    /**
     * Starts at -1 so that a first tick of 0% is still forwarded.
     */
    private var lastPercent: Int = -1

    /** Record a progress tick; forward it only when the percent changed. */
    fun onBytes(
        done: Long,
        total: Long,
    ) {
        val percent = DownloadProgress.bytesToPercent(done, total)
        // Any change is forwarded, including a percent that goes down.
        if (percent != lastPercent) {
            lastPercent = percent
            onPercent(percent)
        }
    }
}
