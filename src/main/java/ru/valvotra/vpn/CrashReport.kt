package ru.valvotra.vpn

import android.util.Log
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import ru.valvotra.vpn.net.road.PingAnswer
import ru.valvotra.vpn.net.road.ProbeResult
import ru.valvotra.vpn.net.road.Road
import ru.valvotra.vpn.net.road.RoadGate

/**
 * Sends an uncaught exception home as a trace.
 *
 * The error text is sanitized here, before it leaves the device: links, keys, tokens and
 * identifiers that were flowing through the app are replaced.
 */
object CrashReport {

    private const val TAG = "VpnClient"

    /**
     * The two routes for crash reports: the web one, used when the server offers it,
     * and the plain one.
     */
    const val WEB_ENDPOINT = "https://reports.example/api/web/crash-report"
    const val ENDPOINT = "https://reports.example/api/crash-report"

    /** The server feature that says the web endpoint is there. */
    const val WEB_FEATURE = "crash1"

    /** Supplies the HTTP client; without it nothing is sent. */
    @Volatile
    var client: (() -> OkHttpClient)? = null

    /** Tells whether the web endpoint is known to be there. */
    @Volatile
    var webKnown: (() -> Boolean)? = null

    /** The endpoint of this crash, decided when it happens; any failure falls back to the plain one. */
    fun crashEndpoint(): String =
        if (runCatching { webKnown?.invoke() ?: false }.getOrDefault(false)) WEB_ENDPOINT else ENDPOINT

    /** Whether the gate's current road offers the web crash endpoint. */
    fun webIn(gate: RoadGate?): Boolean =
        gate?.currentRoad()?.let { gate.serverFeatures(it).contains(WEB_FEATURE) } ?: false

    /** Limits on the size of a report. */
    const val MAX_CAUSES = 10
    /**
     * A chain of 12 causes keeps the first 10; a cause with 45 frames prints 30 and "... 15 more".
     */
    const val MAX_FRAMES = 30
    const val MAX_HEADER_CHARS = 1_000
    const val MAX_REPORT_CHARS = 64_000

    /** How long the crashing thread waits for the report to go out. */
    const val SEND_WAIT_MS = 4_000L

    /** The probe that tells which features the server offers. */
    private const val PING = "https://reports.example/api/web/ping"
    /**
     * Answers longer than 4 KB are judged on their first 4,096 bytes.
     */
    private const val MAX_PING_BYTES = 4096L

    /**
     * Patterns of what identifies the user or grants access; each match is replaced.
     */
    private val SECRETS: List<Pair<Regex, String>> = listOf(
        // tokens in the path and in userinfo of the links
        Regex("""/sub/[^\s"'<>)]+""") to "/sub/<redacted>",
        Regex("""://[^\s/?#@]+@""") to "://<redacted>@",
        // auth headers and JWTs
        Regex("""(?i)\bbearer\s+[A-Za-z0-9._~+/=-]+""") to "Bearer <redacted>",
        Regex("""(?i)\bbasic\s+[A-Za-z0-9+/]+={0,2}""") to "Basic <redacted>",
        Regex("""\beyJ[A-Za-z0-9_-]+\.[A-Za-z0-9_-]+\.[A-Za-z0-9_-]*""") to "<jwt>",
        // secret parameters in a query string
        Regex("""(?i)\b(access_token|refresh_token|token|password|pbk|sid|publicKey|shortId)=[^&\s"']+""") to "$1=<redacted>",
        // identifiers, plain and percent-encoded, in query strings and in JSON
        Regex("""(?i)(?:(?<=%[0-9A-F]{2})|\b)(device_id|deviceId|share_code|shareCode|code)(?:=|%3D)[^&\s"']+""") to "$1=<redacted>",
        Regex("""(?i)\x22(password|pass|token|device_id|deviceId|share_code|shareCode|publicKey|shortId|code)\x22\s*:\s*\x22(?:[^\x22\\]|\\.)*+\x22""") to "\"$1\":\"<redacted>\"",
        // UUIDs
        Regex("""(?:(?<=%[0-9A-Fa-f]{2})|(?<![0-9A-Fa-f]))[0-9A-Fa-f]{8}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{4}-[0-9A-Fa-f]{12}(?![0-9A-Fa-f])""") to "<uuid>",
        // standalone values of 16 hex characters
        Regex("""(?<![0-9A-Za-z])[0-9A-Fa-f]{16}(?![0-9A-Za-z])""") to "<hex16>"
    )

    /** Reports the crash, then passes it on to the previous handler. */
    fun handler(
        handler: Thread.UncaughtExceptionHandler?,
        meta: (Thread) -> String,
        post: (String) -> Unit = { report -> CrashReport.post(report, crashEndpoint()) }
    ): Thread.UncaughtExceptionHandler = Thread.UncaughtExceptionHandler { thread, e ->
        try {
            // Inside the try, so a throwing meta or regex never stops the previous handler.
            val report = build(meta(thread), e)
            // Into logcat too
            Log.e(TAG, "UNCAUGHT CRASH:\n$report")
            // Blocks the crashing thread at most SEND_WAIT_MS before the previous handler runs.
            send(report, post = post)
        } catch (ignored: Throwable) {
            // the previous handler must still run
        }
        // Outside the try, so a set previous handler always gets the crash, reported or not.
        handler?.uncaughtException(thread, e)
    }

    /**
     * The report: the meta, then the chain of causes with their frames, redacted and cut.
     */
    fun build(meta: String, e: Throwable): String {
        // The meta is not redacted here; the pass at the end covers it.
        val sb = StringBuilder(meta)
        sb.append("\nstack: ")
        var cause: Throwable? = e
        var depth = 0
        // The depth cap also bounds a cause chain that loops back on itself.
        while (cause != null && depth < MAX_CAUSES) {
            if (depth > 0) sb.append("Caused by: ")
            // Cut to 4,000 before redacting to bound regex cost, then to 1,000 after, since
            // replacements change the length.
            sb.append(redact(cause.toString().take(4_000)).take(MAX_HEADER_CHARS)).append('\n')
            val frames = cause.stackTrace
            frames.take(MAX_FRAMES).forEach { sb.append("\tat ").append(it).append('\n') }
            if (frames.size > MAX_FRAMES) {
                sb.append("\t... ").append(frames.size - MAX_FRAMES).append(" more\n")
            }
            cause = cause.cause
            depth++
        }
        // The second pass covers the meta and the frames; the result never exceeds 64,000 chars.
        return redact(sb.toString()).take(MAX_REPORT_CHARS)
    }

    /**
     * Posts the report on a daemon thread and waits for it at most [waitMs].
     */
    fun send(
        report: String,
        waitMs: Long = SEND_WAIT_MS,
        post: (String) -> Unit = { CrashReport.post(it) }
    ) {
        // Daemon, so a stuck post cannot keep the dying process alive.
        val worker = Thread({
            try {
                post(report)
            } catch (ignored: Throwable) {
                // a failed send is dropped
            }
        }, "crash-report").apply {
            isDaemon = true
            start()
        }
        // Returns after waitMs even if the post is still running; the report may then be lost.
        worker.join(waitMs)
    }

    /**
     * Asks the ping endpoint whether the server offers the web crash endpoint; a failure means no.
     */
    fun webOffered(): Boolean {
        // With no client supplier nothing is asked and the answer is no.
        val client = client?.invoke() ?: return false
        return try {
            client.newCall(
                Request.Builder().url(PING).header("Cache-Control", "no-cache").get().build()
            ).execute().use {
                // peekBody reads without consuming; use closes the response.
                val ok = PingAnswer.judge(it.code, it.peekBody(MAX_PING_BYTES).string())
                ok is ProbeResult.Us && WEB_FEATURE in ok.features
            }
        } catch (ignored: Exception) {
            // Only Exceptions mean no; an Error still propagates.
            false
        }
    }

    /** Posts the already sanitized report to the plain endpoint. */
    fun post(report: String): Boolean = post(report, ENDPOINT)

    /** Posts the report to the given endpoint; true if the server accepted it. */
    fun post(report: String, endpoint: String): Boolean {
        // With no client supplier nothing is sent and false is returned.
        val client = client?.invoke() ?: return false
        val request = Request.Builder()
            .url(endpoint)
            .post(report.toRequestBody("text/plain".toMediaType()))
            .build()
        // a failure of the call goes to the caller
        return client.newCall(request).execute().use { it.isSuccessful }
    }

    /** Removes the secrets but keeps the shape of the reference. */
    fun redact(text: String): String = SECRETS.fold(text) { acc, (pattern, replacement) ->
        pattern.replace(acc, replacement)
    }
}
