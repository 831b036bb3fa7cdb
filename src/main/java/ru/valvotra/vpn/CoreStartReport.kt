package ru.valvotra.vpn

import android.os.Build
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Reports that the core of the VPN did not start at once.
 *
 * The error is cut and cleaned before it is sent: addresses are replaced with a mask,
 * and the report's redaction is applied.
 *
 * Sent once per reason and outcome per process run.
 */
object CoreStartReport {
    /** How much of the error is left after cleaning. */
    const val MAX_ERROR_CHARS = 600

    /** An IPv4 address other than 127.0.0.1. */
    private val IPV4 = Regex("(?<![0-9.])(?!127\\.0\\.0\\.1(?![0-9]))(?:\\d{1,3}\\.){3}\\d{1,3}(?![0-9.])")

    /**
     * Keys look like "PORT_TAKEN:true"; a concurrent set, so two threads racing on one key send
     * only once. It lives as long as the process.
     */
    private val sent = ConcurrentHashMap.newKeySet<String>()

    /** Why the core did not start. */
    enum class Reason(val word: String) { PORT_TAKEN("port taken"), NO_SERVER_CONFIG("no server config"), CORE_FAILED("core failed") }

    /**
     * The text that is sent: the reason, whether a silent repeat healed it, the meta, then the
     * error itself — cut and cleaned.
     */
    fun build(reason: Reason, healed: Boolean, error: String?, meta: String): String {
        // The error is cut to 2,400 chars before the regexes run to bound their cost, then cut
        // again after masking; a 5,000-char error ends at most 600 chars.
        val cleaned = IPV4.replace(CrashReport.redact((error ?: "").take(2400)), "<ip>")
            .take(MAX_ERROR_CHARS)
        // The whole text is redacted again so the meta is covered too.
        return CrashReport.redact(
            "CORE START (the core of the VPN did not start at once)\n" +
                "reason: ${reason.word}\n" +
                "healed: ${if (healed) "yes, by a silent repeat" else "no"}\n" +
                meta + "\n" +
                "error: $cleaned\n"
        )
    }

    /** True the first time a reason and outcome is seen in this process. */
    fun once(reason: Reason, healed: Boolean): Boolean = sent.add("${reason.name}:$healed")

    /** Must never throw. */
    fun report(reason: Reason, healed: Boolean, error: String?) {
        // report must never throw; any failure here is swallowed.
        runCatching {
            // The key is taken before sending, so a failed send is not retried in this run.
            if (!once(reason, healed)) return
            val text = build(
                reason, healed, error,
                "reported_by: 1.0.57\ndevice: ${Build.MANUFACTURER} ${Build.MODEL}\nandroid: ${Build.VERSION.SDK_INT}"
            )
            // Daemon, so a hanging send never keeps the process alive.
            thread(name = "core-start-report", isDaemon = true) {
                runCatching {
                    // A failure of the send dies with this thread.
                    AnrReport.poster(offered = CrashReport::webOffered, post = CrashReport::post).invoke(text)
                }
            }
        }
    }
}
