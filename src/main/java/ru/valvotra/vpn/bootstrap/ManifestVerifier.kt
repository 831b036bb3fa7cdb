package ru.valvotra.vpn.bootstrap

import java.security.MessageDigest
import java.time.Instant
import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import net.i2p.crypto.eddsa.EdDSAEngine
import net.i2p.crypto.eddsa.EdDSAPublicKey
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveSpec
import net.i2p.crypto.eddsa.spec.EdDSANamedCurveTable
import net.i2p.crypto.eddsa.spec.EdDSAPublicKeySpec

/**
 * Verifies the signed [Manifest] envelope and classifies it.
 *
 * The last seen version and the prior issued_at are taken as arguments rather than read from a
 * store, so this class only checks the signature and classifies the result.
 */
class ManifestVerifier(
    private val pinnedKeys: Map<String, ByteArray>,
) {
    private val envelopeJson = Json { ignoreUnknownKeys = true }
    private val base64 = Base64.getDecoder()

    fun verify(
        envelopeBytes: ByteArray,
        lastSeenVersion: Long = -1L,
        now: Instant? = null,
        priorIssuedAt: Instant? = null,
    ): VerifyResult {
        // Empty input, non-JSON, a missing field or bad base64 all end here as BadSignature,
        // before any key lookup or crypto runs.
        val envelope = parseEnvelope(envelopeBytes) ?: return VerifyResult.Rejected.BadSignature("malformed envelope")

        // key_id picks a key only from the pinned map; an unknown id is rejected and no other
        // pinned key is tried.
        val pub = pinnedKeys[envelope.keyId]
            ?: return VerifyResult.Rejected.BadSignature("no pinned key for key_id=${envelope.keyId}")

        // Any failure inside the crypto counts as a failed verification, not a crash.
        val ok = runCatching { verifyRawEd25519(pub, envelope.payload, envelope.sig) }.getOrDefault(false)
        if (!ok) return VerifyResult.Rejected.BadSignature("Ed25519 signature verification failed")

        // Only a correctly signed payload gets parsed; an unparseable signed payload is itself rejected.
        val manifest = ManifestParser.parse(envelope.payload)
            ?: return VerifyResult.Rejected.BadSignature("signed payload is not a valid manifest")

        // Anti-rollback gates on the signed manifest version.
        if (manifest.version <= lastSeenVersion) {
            // An equal version is rejected too; the default of -1 accepts any version from 0
            // upward.
            return VerifyResult.Rejected.Rollback("version ${manifest.version} is not > lastSeenVersion $lastSeenVersion")
        }
        // Device time before the prior manifest's issued_at means the clock was pushed back.
        if (now != null && priorIssuedAt != null && now.isBefore(priorIssuedAt)) {
            // This check runs only when both now and priorIssuedAt are given; with now null it is
            // skipped, although freshness still falls back to the system clock.
            return VerifyResult.Rejected.Rollback("current time $now precedes prior issued_at $priorIssuedAt (clock rollback)")
        }
        // Schema is checked after the rollback checks, so a replayed manifest reports Rollback
        // even when its schema is also unsupported.
        if (manifest.schemaVersion != 1) {
            return VerifyResult.Rejected.UnsupportedSchema(manifest.schemaVersion)
        }
        return VerifyResult.Valid(manifest, classifyFreshness(manifest, now))
    }

    private data class Envelope(val payload: ByteArray, val sig: ByteArray, val keyId: String)

    /** Parse the envelope JSON; null on any structural defect (→ BadSignature). */
    private fun parseEnvelope(envelopeBytes: ByteArray): Envelope? {
        if (envelopeBytes.isEmpty()) return null
        return runCatching {
            val o = envelopeJson.parseToJsonElement(envelopeBytes.decodeToString()).jsonObject
            val payload = o["payload"]?.jsonPrimitive?.content ?: return null
            val sig = o["sig"]?.jsonPrimitive?.content ?: return null
            val keyId = o["key_id"]?.jsonPrimitive?.content ?: return null
            Envelope(base64.decode(payload), base64.decode(sig), keyId)
        }.getOrNull()
    }

    private fun classifyFreshness(manifest: Manifest, now: Instant?): Freshness {
        val at = now ?: Instant.now()
        val soft = parseInstant(manifest.softExpiresAt)
        val hard = parseInstant(manifest.hardExpiresAt)
        return when {
            // A missing or malformed expiry is never FRESH. Hard is tested before soft, so at
            // 12:00 with soft 11:00 and hard 13:00 the result is STALE, and with hard 11:30 it is
            // HARD_EXPIRED.
            soft == null || hard == null -> Freshness.STALE // unparseable window
            at.isAfter(hard) -> Freshness.HARD_EXPIRED
            at.isAfter(soft) -> Freshness.STALE
            else -> Freshness.FRESH
        }
    }

    /**
     * A null or non-ISO-8601 string throws inside Instant.parse and becomes null here.
     */
    private fun parseInstant(s: String?): Instant? = runCatching { Instant.parse(s) }.getOrNull()

    companion object {
        private val ED_25519: EdDSANamedCurveSpec = EdDSANamedCurveTable.getByName("Ed25519")

        /**
         * Ed25519 verification of [sig] over [msg] under a raw public key [pub];
         * false on any error. Exposed as a JVM static method as well.
         */
        @JvmStatic
        fun verifyRawEd25519(pub: ByteArray, msg: ByteArray, sig: ByteArray): Boolean = runCatching {
            EdDSAEngine(MessageDigest.getInstance(ED_25519.hashAlgorithm)).apply {
                // A key of the wrong length throws here and is reported as false, not raised.
                initVerify(EdDSAPublicKey(EdDSAPublicKeySpec(pub, ED_25519)))
                update(msg)
            }.verify(sig)
        }.getOrDefault(false)
    }
}
