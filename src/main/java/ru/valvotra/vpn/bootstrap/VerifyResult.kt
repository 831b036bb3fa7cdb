/*
 * Outcome of manifest verification: Valid carries the accepted manifest with its freshness, while
 * Rejected has three cases, each holding the schema version or a reason string.
 */
package ru.valvotra.vpn.bootstrap

interface VerifyResult {
    /** Манифест принят, с его свежестью. */
    data class Valid(
        val manifest: Manifest,
        val freshness: Freshness,
    ) : VerifyResult

    /** Манифест отвергнут. */
    sealed interface Rejected : VerifyResult {
        data class UnsupportedSchema(
            val schemaVersion: Int,
        ) : Rejected

        data class Rollback(
            val reason: String,
        ) : Rejected

        data class BadSignature(
            val reason: String,
        ) : Rejected
    }
}
