/*
 * Turns a raw failure string into one of four fixed messages, trying exact failure-code names
 * first, then exact verifier reasons, then case-insensitive keyword matches, with the generic text
 * as the fallback. The first check that matches wins.
 */
package ru.valvotra.vpn.updater

import ru.valvotra.vpn.bootstrap.UpdateDownloader

/**
 * Humanizes the updater's raw failure strings: [UpdateDownloader.FailureReason]
 * codes and verifier reason strings map to Russian text; other messages fall
 * back to a network or generic text.
 */
internal object UpdateErrorMapper {

    internal const val ALL_MIRRORS_DOWN = "Все зеркала недоступны — проверьте интернет"
    internal const val SERVER_UNAVAILABLE = "Сервер обновлений недоступен"
    internal const val FILE_CORRUPT = "Файл повреждён — попробуйте ещё раз"
    internal const val GENERIC_FAILURE = "Не удалось выполнить обновление — попробуйте позже"

    private val HTTP_STATUS_CODE = Regex("""HTTP \d{3}""")

    fun humanize(rawReason: String?): String {
        // Trimming lets " NO_MIRRORS " still match a code name; null and whitespace-only input
        // both become empty and get the generic text.
        val raw = rawReason?.trim().orEmpty()
        if (raw.isEmpty()) return GENERIC_FAILURE

        // This is an exact, case-sensitive match on the enum name. The exhaustive when means any
        // new FailureReason entry needs a branch here.
        UpdateDownloader.FailureReason.entries
            .find { it.name == raw }
            ?.let { code ->
                return when (code) {
                    UpdateDownloader.FailureReason.NO_MIRRORS -> SERVER_UNAVAILABLE
                    UpdateDownloader.FailureReason.ALL_MIRRORS_UNREACHABLE -> ALL_MIRRORS_DOWN
                    UpdateDownloader.FailureReason.INTEGRITY_FAILED,
                    UpdateDownloader.FailureReason.OVERSIZED_BODY -> FILE_CORRUPT
                }
            }

        when (raw) {
            "sha256 mismatch", "size mismatch" -> return FILE_CORRUPT
            "no signed apk_urls" -> return SERVER_UNAVAILABLE
        }

        val lower = raw.lowercase()
        // This runs before the network keywords, so a message containing both this word and
        // "timeout" is reported as a corrupt file.
        if (lower.contains("целостности")) return FILE_CORRUPT
        // For example, "HTTP 503 from mirror" matches the three-digit pattern and maps to the
        // server-unavailable text.
        if (HTTP_STATUS_CODE.containsMatchIn(raw) ||
            lower.contains("timed out") || lower.contains("timeout") ||
            lower.contains("unable to resolve") || lower.contains("unknownhost") ||
            lower.contains("failed to connect") || lower.contains("connection refused") ||
            lower.contains("network") || lower.contains("ssl")
        ) {
            return SERVER_UNAVAILABLE
        }

        return GENERIC_FAILURE
    }
}
