package ru.valvotra.vpn.bootstrap

/**
 * Build-time configuration constants for the bootstrap layer.
 *
 * Field layout in JSON: `kid = "k1"` selects K1, `kid = "k2"` selects K2.
 */
object BootstrapConfig {
    /** Manifest signing public key, hex-encoded. A blank value is left out of the map. */
    const val K1_PUBKEY_HEX: String = "f7b0724790910e23eecaa8a7c7629fb7c9b3d6a0a2deef6f880410e011c4b820"

    /** Manifest signing public key, hex-encoded. A blank value is left out of the map. */
    const val K2_PUBKEY_HEX: String = "748066bce13aeef4f6bdeac70f893f975af50c6228d588a2e3255422347cf523"

    /** Manifest schema version this build understands. */
    const val SUPPORTED_SCHEMA_VERSION: Int = 1

    /** Decoded public keys keyed by kid. */
    val MANIFEST_PUBKEYS: Map<String, ByteArray> = buildMap {
        // A blank constant leaves "k1" out of the map entirely, so a manifest naming that kid
        // finds no key rather than an empty one.
        if (K1_PUBKEY_HEX.isNotBlank()) put("k1", HexCodec.decode(K1_PUBKEY_HEX))
        // Same rule for "k2".
        if (K2_PUBKEY_HEX.isNotBlank()) put("k2", HexCodec.decode(K2_PUBKEY_HEX))
    }
}
