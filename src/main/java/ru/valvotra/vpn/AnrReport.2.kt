package ru.valvotra.vpn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import ru.valvotra.vpn.handler.MmkvManager

/**
 * Picks up the ANRs of past runs from the system's exit history and sends them home.
 * Returns what [AnrReport.run] returns; 0 below Android 11 or without an activity manager.
 */
fun reportPastAnrs(context: Context): Int {
    // getHistoricalProcessExitReasons and setProcessStateSummary both need Android 11 (API 30), so
    // below it nothing is read or sent.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0
    // Without an activity manager there is no exit history to read, so 0 is returned and nothing
    // is tagged.
    val activityManager = context.getSystemService(ActivityManager::class.java) ?: return 0
    // Tags this run's future exit records with the app version
    activityManager.setProcessStateSummary("1.0.57".toByteArray(Charsets.UTF_8))
    return AnrReport.run(
        api = Build.VERSION.SDK_INT,
        history = { listExitReasons(activityManager, context) },
        readLastSent = { MmkvManager.decodeSettingsLong("anr_reported_at", 0L) },
        writeLastSent = { at -> MmkvManager.encodeSettings("anr_reported_at", at) },
        meta = "reported_by: 1.0.57\ndevice: ${Build.MANUFACTURER} ${Build.MODEL}\nandroid: ${Build.VERSION.SDK_INT}",
        post = AnrReport.poster(webOffered = CrashReport::webOffered, post = CrashReport::post)
    )
}

/**
 * Asks for this package's exit records, any pid (0), at most 16, newest first.
 */
@RequiresApi(Build.VERSION_CODES.R)
private fun listExitReasons(activityManager: ActivityManager, context: Context): List<AnrReport.Exit> =
    activityManager
        .getHistoricalProcessExitReasons(context.packageName, 0, 16)
        .map { exit ->
            AnrReport.Exit(
                timestampMs = exit.timestamp,
                reason = exit.reason,
                description = exit.description,
                state = exit.processStateSummary?.toString(Charsets.UTF_8),
                importance = exit.importance
            ) {
                // the trace may be missing or unreadable; then there is none
                try {
                    // use closes the reader even if mainThread throws; a null stream leaves the
                    // trace null.
                    exit.traceInputStream?.bufferedReader()?.use { AnrReport.mainThread(it.lineSequence()) }
                } catch (e: Exception) {
                    // A failed read costs only this trace, not the whole listing.
                    null
                }
            }
        }
