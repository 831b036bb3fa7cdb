/*
 * Finds app-not-responding exits of earlier runs in the system's exit history and posts each one
 * as a short text report. reportPastAnrs gathers the Android pieces (exit records, the stored
 * last-sent time, the poster) and hands them to AnrReport.run as lambdas, so run itself touches no
 * platform API. run filters and orders the exits and calls build for each one. build adds the
 * main-thread stack that mainThread pulls from the exit's trace, then masks URLs, redacts the text
 * and caps it at 12 KiB. The last-sent timestamp is stored after each successful post, so exits
 * are handled oldest first.
 */
package ru.valvotra.vpn

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.os.Build
import androidx.annotation.RequiresApi
import java.time.Instant
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.valvotra.vpn.handler.MmkvManager
import ru.valvotra.vpn.net.NetLogMask

object AnrReport {

    /**
     * Compared with Exit.reason, which listExitReasons copies from ApplicationExitInfo.reason.
     */
    const val REASON_ANR = 6
    const val MAX_TRACE_LINES = 60
    const val MAX_REPORT_BYTES = 12 * 1024
    const val MAX_PER_START = 3
    /**
     * Same level as the VERSION_CODES.R check in reportPastAnrs, so run also stops by itself when
     * given an older sdk.
     */
    const val MIN_SDK = 30
    const val KEY_LAST_SENT = "anr_reported_at"

    /**
     * The most exit records asked of the system; SCAN_MAX_LINES caps how many trace lines are
     * searched for the main thread.
     */
    const val READ_MAX = 16
    const val SCAN_MAX_LINES = 20_000
    private const val UNKNOWN = "unknown"
    /**
     * A match ends at whitespace, a quote, an angle bracket, a parenthesis or a square bracket, so
     * a URL quoted or bracketed in the text does not take the closing mark with it.
     */
    private val URL = Regex("""https?://[^\s"'<>()\[\]]+""")

    /**
     * mainThread is a lambda so the trace is opened only when build runs, which is only for exits
     * that pass run's filter.
     */
    class Exit(
        val timestamp: Long,
        val reason: Int,
        val description: String?,
        val version: String?,
        val importance: Int,
        val mainThread: () -> String?,
    )

    /**
     * Returns how many reports were posted. Only ANRs strictly newer than lastSent pass, so the
     * exit already recorded is not sent again. Example: lastSent 100 and ANRs at 90, 150 and 120
     * post 120, then 150, with markSent called after each.
     */
    fun run(
        sdk: Int,
        read: () -> List<Exit>,
        lastSent: () -> Long,
        markSent: (Long) -> Unit,
        meta: String,
        post: (String) -> Boolean,
    ): Int {
        if (sdk < MIN_SDK) return 0
        val since = lastSent()
        var sent = 0
        for (exit in read().filter { it.reason == REASON_ANR && it.timestamp > since }
            .sortedBy { it.timestamp }
            .take(MAX_PER_START)) {
            // An exception from build or post counts as a failed post.
            val ok = try { post(build(meta, exit)) } catch (e: Exception) { false }
            // Stop at the first failed post so later reports are retried next start
            if (!ok) break
            markSent(exit.timestamp)
            sent++
        }
        return sent
    }

    /**
     * URLs are masked before redact runs, and the byte cap comes last so it measures the final
     * text; a null or blank version shows as unknown.
     */
    fun build(meta: String, exit: Exit): String = buildString {
        append("ANR (the app did not respond)\n")
        append("version: ").append(exit.version?.ifBlank { null } ?: UNKNOWN).append('\n')
        append(meta).append('\n')
        append("time: ").append(Instant.ofEpochMilli(exit.timestamp)).append('\n')
        append("importance: ").append(exit.importance).append('\n')
        append("reason: ").append(exit.description ?: UNKNOWN).append('\n')
        append("main thread:\n")
        append(exit.mainThread() ?: "(no main thread in the trace)\n")
    }.let { CrashReport.redact(maskUrls(it)) }.let { capBytes(it, MAX_REPORT_BYTES) }

    /**
     * Collection starts at the first line beginning with "main" in quotes and runs until a blank
     * line or 60 kept lines, header included. Returns null when no such header is found in the
     * first 20,000 lines. Example: a header, three frames, then a blank line give four lines
     * joined with a trailing newline.
     */
    fun mainThread(lines: Sequence<String>): String? {
        val out = ArrayList<String>(MAX_TRACE_LINES)
        for (line in lines.take(SCAN_MAX_LINES)) {
            if (out.isEmpty()) {
                if (line.startsWith("\"main\"")) out += line
            } else {
                if (line.isBlank() || out.size >= MAX_TRACE_LINES) break
                out += line
            }
        }
        return out.takeIf { it.isNotEmpty() }?.joinToString("\n", postfix = "\n")
    }

    /**
     * The URL is chosen once, by offered(), on the first report posted through the returned
     * function; later changes to offered are not seen, and offered is never called if nothing is
     * posted.
     */
    fun poster(
        offered: () -> Boolean,
        post: (report: String, url: String) -> Boolean,
    ): (String) -> Boolean {
        val url by lazy {
            if (offered())
                "https://aimensvpn.com/api/web/crash-report"
            else
                "https://aimensvpn.com/api/crash-report"
        }
        return { report -> post(report, url) }
    }

    /**
     * A match that does not parse as an HttpUrl is kept unchanged.
     */
    private fun maskUrls(text: String): String =
        URL.replace(text) { match ->
            match.value.toHttpUrlOrNull()?.let(NetLogMask::url) ?: match.value
        }

    private fun capBytes(text: String, max: Int): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size <= max) return text
        // Cutting at max bytes can split a multi-byte character; its leftover bytes decode to
        // U+FFFD, which trimEnd drops, so the result stays within max bytes.
        return String(bytes, 0, max, Charsets.UTF_8).trimEnd('\uFFFD')
    }
}

/**
 * Picks up the ANRs of past runs from the system's exit history and sends them home.
 * Returns what [AnrReport.run] returns; 0 below Android 11 or without an activity manager.
 */
fun reportPastAnrs(context: Context): Int {
    // getHistoricalProcessExitReasons needs API 30, so older devices return before any lookup.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return 0
    val activityManager = context.getSystemService(ActivityManager::class.java) ?: return 0
    // Tags this run's future exit records with the app version
    activityManager.setProcessStateSummary("1.0.57".toByteArray(Charsets.UTF_8))
    return AnrReport.run(
        sdk = Build.VERSION.SDK_INT,
        read = { listExitReasons(activityManager, context) },
        lastSent = { MmkvManager.decodeSettingsLong("anr_reported_at", 0L) },
        markSent = { at -> MmkvManager.encodeSettings("anr_reported_at", at) },
        meta = "reported_by: 1.0.57\ndevice: ${Build.MANUFACTURER} ${Build.MODEL}\nandroid: ${Build.VERSION.SDK_INT}",
        post = AnrReport.poster(offered = CrashReport::webOffered, post = CrashReport::post)
    )
}

/**
 * version comes from the process state summary recorded for that exit's run, so exits from runs
 * that never set one have null and print as unknown.
 */
@RequiresApi(Build.VERSION_CODES.R)
private fun listExitReasons(activityManager: ActivityManager, context: Context): List<AnrReport.Exit> =
    activityManager
        .getHistoricalProcessExitReasons(context.packageName, 0, AnrReport.READ_MAX)
        .map { exit ->
            AnrReport.Exit(
                timestamp = exit.timestamp,
                reason = exit.reason,
                description = exit.description,
                version = exit.processStateSummary?.toString(Charsets.UTF_8),
                importance = exit.importance
            ) {
                // the trace may be missing or unreadable; then there is none
                try {
                    // The reader is closed once mainThread returns, which is safe because
                    // mainThread builds a String before returning.
                    exit.traceInputStream?.bufferedReader()?.use { AnrReport.mainThread(it.lineSequence()) }
                } catch (e: Exception) {
                    null
                }
            }
        }
