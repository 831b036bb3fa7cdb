package ru.valvotra.vpn.domain.perapp.catalog

/**
 * Deterministic, filesystem-safe per-(package, versionCode) icon file name.
 * Keying on versionCode gives each version of a package its own file.
 *
 * Algorithm:
 * - Keep alphanumerics ([a-z] [A-Z] [0-9]) and `-` as-is.
 * - Replace any other character with `_` + uppercase hex of its code unit, padded to at least 2 digits.
 * - Append `@<versionCode>.webp`.
 *
 * Examples:
 * - `org.fdroid.fdroid` @ 1018  → `org_2Efdroid_2Efdroid@1018.webp`
 * - `com.abc+def`      @ 22      → `com_2Eabc_2Bdef@22.webp`
 */
object IconKey {
    /**
     * sanitize escapes '@' itself, so the last '@' always separates the package from the
     * versionCode.
     */
    fun fileName(pkg: String, versionCode: Long): String =
        sanitize(pkg) + "@" + versionCode + ".webp"

    private fun sanitize(pkg: String): String {
        val sb = StringBuilder(pkg.length)
        for (c in pkg) {
            if (isSafe(c)) {
                sb.append(c)
            } else {
                sb.append('_')
                val hex = c.code.toString(16).uppercase()
                // Pads only to two digits: tab (0x9) becomes _09, while characters above 0xFF give
                // three or four digits.
                if (hex.length < 2) sb.append('0')
                sb.append(hex)
            }
        }
        return sb.toString()
    }

    private fun isSafe(c: Char): Boolean =
        (c in 'a'..'z') || (c in 'A'..'Z') || (c in '0'..'9') || c == '-'
}
