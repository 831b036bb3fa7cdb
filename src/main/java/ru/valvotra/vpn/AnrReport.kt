package ru.valvotra.vpn

import java.time.Instant
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.valvotra.vpn.net.NetLogMask

object AnrReport {

    const val REASON_ANR = 6
    const val MAX_TRACE_LINES = 60
    const val MAX_REPORT_BYTES = 12 * 1024
    const val MAX_PER_START = 3
    const val MIN_SDK = 30
    const val KEY_LAST_SENT = "anr_reported_at"

    const val READ_MAX = 16
    const val SCAN_MAX_LINES = 20_000
    private const val UNKNOWN = "unknown"
    private val URL = Regex("""https?://[^\s"'<>()\[\]]+""")

    class Exit(
        val timestamp: Long,
        val reason: Int,
        val description: String?,
        val version: String?,
        val importance: Int,
        val mainThread: () -> String?,
    )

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
            val ok = try { post(build(meta, exit)) } catch (e: Exception) { false }
            // Stop at the first failed post so later reports are retried next start
            if (!ok) break
            markSent(exit.timestamp)
            sent++
        }
        return sent
    }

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

    private fun maskUrls(text: String): String =
        URL.replace(text) { match ->
            match.value.toHttpUrlOrNull()?.let(NetLogMask::url) ?: match.value
        }

    private fun capBytes(text: String, max: Int): String {
        val bytes = text.toByteArray(Charsets.UTF_8)
        if (bytes.size <= max) return text
        return String(bytes, 0, max, Charsets.UTF_8).trimEnd(*charArrayOf())
    }
}
