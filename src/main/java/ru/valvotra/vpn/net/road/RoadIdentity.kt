package ru.valvotra.vpn.net.road

import okhttp3.CertificatePinner
import okhttp3.Handshake
import okio.ByteString.Companion.decodeBase64

/**
 * Паспорт дороги: пины SHA-256 публичного ключа в форме [CertificatePinner.pin].
 */
object RoadIdentity {

    /**
     * A SHA-256 digest is 32 bytes. A pin of any other length is dropped.
     */
    private const val SHA256_BYTES = 32
    private const val PREFIX = "sha256/"

    /** Пин нужен только IP-дороге `I`. */
    fun needsPin(road: Road): Boolean = road.kind == RoadKind.I

    /** Форма совпадает со свёрткой [CertificatePinner.pin]; негодные пины отбрасываются. */
    fun normalise(raw: List<String>): Set<String> =
        raw.mapNotNull { normaliseOne(it) }.toSet()

    /**
     * Доказана ли идентичность: пин листового сертификата [handshake] есть в [pins].
     * Пустой [pins] не доказывает ничего.
     */
    fun proven(pins: Set<String>, handshake: Handshake?): Boolean {
        if (pins.isEmpty()) return false
        // Only the leaf, the first peer certificate, is checked. With no handshake, as over plain
        // http, nothing is proven.
        val leaf = handshake?.peerCertificates?.firstOrNull() ?: return false
        // An error while computing the pin counts as unproven rather than being thrown.
        val pin = runCatching { CertificatePinner.pin(leaf) }.getOrNull() ?: return false
        return pin in pins
    }

    private fun normaliseOne(raw: String): String? {
        // The prefix is optional. Re-encoding to canonical base64 lets a plain string comparison
        // match CertificatePinner.pin output.
        val bytes = raw.trim().removePrefix(PREFIX).decodeBase64() ?: return null
        return if (bytes.size == SHA256_BYTES) "$PREFIX${bytes.base64()}" else null
    }
}
