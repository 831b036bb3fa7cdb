package ru.valvotra.vpn.offline

import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Pure decision helpers for the offline server selection.
 */
object LastConcreteServerPolicy {

    private const val MODE_AUTO = "auto"

    private const val MODE_PINNED = "pinned"

    private const val MODE_ADMIN_PINNED = "admin_pinned"

    const val OFFLINE_LAST_CONCRETE_KEY: String = "SERVER_SNAPSHOT_V1"

    const val ONLINE_SELECTED_KEY: String = "SELECTED_SERVER_CODE"

    /**
     * Builds a [LastConcreteServer] from the server the user picked manually.
     */
    fun fromManualPick(picked: ru.valvotra.vpn.data.model.ServerInfo): LastConcreteServer =
        LastConcreteServer(
            code = picked.code,
            flag = picked.countryFlag,
            label = picked.code,
        )

    /**
     * Builds a [LastConcreteServer] from a free-text connect [label].
     *
     * Picks the first [known] server whose code appears in the label as a
     * `XX-<n>` token (case-insensitive). Without such a match the code stays
     * `null` and the flag comes from [CountryFlags.flagForLabel].
     */
    fun fromConnectLabel(
        label: String,
        known: List<ru.valvotra.vpn.data.model.ServerInfo>,
    ): LastConcreteServer? {
        // A blank label yields no server rather than one with the unknown flag.
        if (label.isBlank()) return null
        val tokens = CODE_TOKEN.findAll(label)
            .map { it.value }
            .toList()
        // Whole-token equality means "NL-10" never matches row "NL-1". Rows with empty codes are
        // skipped, and the first match in [known] order wins.
        val rowFromCode = known.firstOrNull { row ->
            row.code.isNotEmpty() && tokens.any { it.equals(row.code, ignoreCase = true) }
        }
        return if (rowFromCode != null) {
            LastConcreteServer(
                code = rowFromCode.code,
                flag = rowFromCode.countryFlag,
                label = label,
            )
        } else {
            LastConcreteServer(
                code = null,
                flag = CountryFlags.flagForLabel(label),
                label = label,
            )
        }
    }

    /**
     * Exactly two letters, then digits, on word boundaries. "NL-10x" and "USA-1" yield no token,
     * so such labels fall back to the flag-only match.
     */
    private val CODE_TOKEN: Regex = Regex("\\b[A-Za-z]{2}-\\d+\\b")

    fun offlineSelectedCode(snapshot: ru.valvotra.vpn.offline.ServerSnapshot?): String? =
        snapshot?.lastConcrete?.code

    fun offlineSelectedCode(
        snapshot: ru.valvotra.vpn.offline.ServerSnapshot?,
        pinnedCode: String?,
    ): String? = if (pinnedCode.isNullOrBlank()) {
        offlineSelectedCode(snapshot)
    } else {
        pinnedCode
    }

    fun offlineServerMode(pinnedCode: String?): String =
        if (pinnedCode.isNullOrBlank()) MODE_AUTO else MODE_PINNED

    /**
     * A persisted mode can only upgrade "pinned" to "admin_pinned". With no pin the result stays
     * "auto", and other persisted values are ignored.
     */
    fun offlineServerMode(pinnedCode: String?, persistedMode: String?): String {
        val fallback = offlineServerMode(pinnedCode)
        if (fallback != MODE_PINNED) return fallback
        return persistedMode?.takeIf { it == MODE_ADMIN_PINNED } ?: fallback
    }

    /**
     * Unrecognised modes drop the pin, as "auto" does.
     */
    fun pinToPersist(mode: String, pinnedServer: String?): String? = when (mode) {
        MODE_AUTO -> null
        MODE_PINNED, MODE_ADMIN_PINNED -> pinnedServer
        else -> null
    }
}
