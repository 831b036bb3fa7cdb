package ru.valvotra.vpn.domain.localproxy

import java.net.Authenticator
import java.security.SecureRandom
import java.util.Locale

import ru.valvotra.vpn.dto.V2rayConfig
import ru.valvotra.vpn.util.Utils

/**
 * Policy for password authentication on the local SOCKS inbound: credential generation and validation,
 * applying them to the inbound settings, redacting them from text, and deciding when auth is on.
 */
internal object LocalSocksAuthPolicy {

    /** The InSettings `auth` value flipping the local SOCKS inbound to password mode. */
    private const val AUTH_PASSWORD = "password"
    /**
     * 16 base62 characters give about 95 bits of randomness (16 × log2 62 ≈ 16 × 5.95), and the
     * 32-character password about 190 bits.
     */
    private const val USERNAME_LENGTH = 16
    private const val PASSWORD_LENGTH = 32
    private const val REDACTION_MARKER = "***"
    /** Base62 alphabet — no colon/at to break userinfo. */
    private const val CREDENTIAL_CHARSET =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"

    /** Mint random credentials from the given crypto RNG. */
    fun generate(random: SecureRandom): LocalSocksCredentials = LocalSocksCredentials(
        user = randomString(random, USERNAME_LENGTH),
        pass = randomString(random, PASSWORD_LENGTH),
    )

    private fun randomString(random: SecureRandom, length: Int): String {
        val sb = StringBuilder(length)
        // nextInt(62) picks uniformly from the whole charset, so every character is equally
        // likely.
        repeat(length) { sb.append(CREDENTIAL_CHARSET[random.nextInt(CREDENTIAL_CHARSET.length)]) }
        return sb.toString()
    }

    /** Both halves as credentials, or null if either half is absent or blank. */
    fun validCredentials(user: String?, pass: String?): LocalSocksCredentials? =
        if (user.isNullOrBlank() || pass.isNullOrBlank()) null else LocalSocksCredentials(user, pass)

    /** Switch [settings] to password auth with [creds] as its single account; no-op if either is null. */
    fun applyTo(settings: V2rayConfig.InboundBean.InSettingsBean?, creds: LocalSocksCredentials?) {
        // Null creds leave the settings untouched, including any auth mode they already had. Null
        // settings turn both writes into no-ops.
        creds?.let { c ->
            settings?.auth = AUTH_PASSWORD
            settings?.accounts = listOf(V2rayConfig.InboundBean.InSettingsBean.AccountBean(c.user, c.pass))
        }
    }

    /** Replace each non-empty half of [creds] in [text] with `***`. */
    fun redact(text: String, creds: LocalSocksCredentials?): String {
        // Without credentials there is nothing to hide, so the text is returned as is.
        if (creds == null) return text
        var out = text
        // Empty halves are skipped because replacing "" would insert the marker between every
        // character.
        if (creds.user.isNotEmpty()) out = out.replace(creds.user, REDACTION_MARKER)
        if (creds.pass.isNotEmpty()) out = out.replace(creds.pass, REDACTION_MARKER)
        return out
    }

    /** A `Basic` proxy authorization value for `user:pass`, encoded by [encoder]. */
    fun proxyAuthorizationValue(
        creds: LocalSocksCredentials,
        encoder: (String) -> String = { Utils.encode(it) }
    ): String = "Basic ${encoder("${creds.user}:${creds.pass}")}"

    /**
     * Answer only a PROXY challenge whose host is a loopback alias and whose port is the
     * provisioned [expectedProxyPort].
     */
    fun shouldAnswerProxyChallenge(
        requestorType: Authenticator.RequestorType?,
        requestingHost: String?,
        requestingPort: Int,
        expectedProxyPort: Int
    ): Boolean =
        requestorType == Authenticator.RequestorType.PROXY &&
            requestingHost?.lowercase(Locale.ROOT) in LOOPBACK_HOST_ALIASES &&
            expectedProxyPort > 0 &&
            requestingPort == expectedProxyPort

    /**
     * Hosts are lowercased with Locale.ROOT before lookup, so every entry here must be lowercase.
     */
    private val LOOPBACK_HOST_ALIASES = setOf(
        "127.0.0.1", "localhost", "::1", "0:0:0:0:0:0:0:1", "ip6-localhost"
    )

    /** Auth is on only in VPN mode without proxy sharing and without the appended HTTP proxy. */
    fun isAuthEnabled(isVpnMode: Boolean, proxySharing: Boolean, appendHttpProxy: Boolean): Boolean =
        isVpnMode && !proxySharing && !appendHttpProxy
}
