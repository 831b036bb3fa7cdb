package ru.valvotra.vpn.domain.connection

import java.security.MessageDigest
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import ru.valvotra.vpn.data.repository.BodiesSnapshot
import ru.valvotra.vpn.data.repository.ServerBodyStore
import ru.valvotra.vpn.data.repository.SnapshotServer
import ru.valvotra.vpn.net.road.PingAnswer
import ru.valvotra.vpn.net.road.ProbeResult

/**
 * Pulls the raw body of every server in a profile from the API host. The
 * endpoint is asked only when /ping advertises the bodies1 feature, and the
 * request carries If-None-Match with the kept ETag.
 *
 * Every accepted body lands in [ServerBodyStore]; the snapshot and the ETag
 * are taken over only when the answer's key_fp matches the key. A body too
 * big, the wrong contract version or a key_fp of another key is rejected
 * whole, the previous snapshot untouched.
 *
 * @param client the HTTP client used for every request;
 * @param apiUrl maps a path to the absolute URL on the API host;
 * @param isOurHost tells whether a host is ours, used to judge the answer's source;
 * @param store the store the bodies and the snapshot are written into;
 * @param clock millis, injected.
 */
class SubBodiesSync(
    private val client: OkHttpClient,
    private val apiUrl: (String) -> HttpUrl,
    private val isOurHost: (String) -> Boolean,
    private val store: ServerBodyStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    companion object {
        const val PATH = "/api/web/sub-bodies"
        const val PING_FEATURE = "bodies1"
        private const val CONTRACT_VERSION = 1
        private const val HTTP_OK = 200
        private const val HTTP_NOT_MODIFIED = 304

        /** Cap on the answer body; a larger one is rejected. */
        private const val MAX_BYTES = 2L * 1024 * 1024

        /** Cap on the ping body read for the verdict. */
        private const val MAX_PING_BYTES = 64L * 1024

        /** The snapshot's age under which the pull on a key session is skipped. */
        const val STALE_AFTER_MS = 6L * 60 * 60 * 1000

        /**
         * 12 hex digits are 6 of the 32 digest bytes; the 64-character hex string is cut to its
         * first 12.
         */
        private const val KEY_FP_HEX = 12

        /**
         * Unknown fields are ignored, so an answer with extra keys still decodes.
         */
        private val JSON = Json { ignoreUnknownKeys = true }

        /** The first 12 hex digits of sha256 over the uuid. */
        fun keyFp(uuid: String): String =
            MessageDigest.getInstance("SHA-256")
                .digest(uuid.toByteArray())
                .joinToString("") { "%02x".format(it) }
                .take(KEY_FP_HEX)
    }

    @Serializable
    private data class Answer(
        val v: Int,
        val t: Long = 0L,
        @SerialName("key_fp") val keyFp: String,
        val mode: String? = null,
        val current: String? = null,
        val pinned: String? = null,
        val servers: List<Server> = emptyList(),
    )

    @Serializable
    private data class Server(
        val code: String,
        val load: Int = 0,
        val recommended: Boolean = false,
        val config: String,
    )

    /**
     * Asks for the bodies.
     * Blocking I/O.
     */
    fun sync(uuid: String): BodiesOutcome {
        /**
         * A blank key fails before any network request.
         */
        if (uuid.isBlank()) return BodiesOutcome.Failed
        return try {
            if (!offered()) BodiesOutcome.NotOffered
            else fetch(uuid)
        } catch (e: Exception) {
            // Any thrown failure, the ping included, maps to Failed; NotOffered means the ping
            // answered but lacked the feature.
            BodiesOutcome.Failed
        }
    }

    /**
     * Fetches the bodies before any key is known. No snapshot is touched
     * here - the answer is committed later by [keepAhead].
     */
    fun fetchAhead(): Ahead? =
        try {
            if (!offered()) {
                null
            } else {
                // No If-None-Match is sent here, since no key and so no kept ETag is known; any
                // status but 200 yields null.
                client.newCall(Request.Builder().url(apiUrl(PATH)).get().build())
                    .execute()
                    .use { r -> if (r.code == HTTP_OK) ahead(r) else null }
            }
        } catch (e: Exception) {
            // Any failure leaves everything in place.
            null
        }

    /**
     * Commits the prefetched [ahead] under [uuid] - only if the answer's own
     * key_fp says it belongs to this key.
     */
    fun keepAhead(uuid: String, ahead: Ahead): BodiesOutcome {
        if (uuid.isBlank()) return BodiesOutcome.Failed
        return try {
            // The kept snapshot is read at commit time, not when the answer was fetched.
            keep(uuid, ahead, kept = store.snapshot(uuid))
        } catch (e: Exception) {
            BodiesOutcome.Failed
        }
    }

    /** True when the pull on key session is due; no snapshot is always due. */
    fun isStale(uuid: String): Boolean {
        val checkedAtMs = store.snapshot(uuid)?.checkedAtMs ?: return true
        val age = clock() - checkedAtMs
        // The range check also counts a negative age as due, so a clock moved backwards forces a
        // pull instead of skipping it for up to six hours (21,600,000 ms).
        return age !in 0 until STALE_AFTER_MS
    }

    // ---- implementation --------------------------------------------------

    private fun offered(): Boolean {
        // No-cache, so the ping is not answered from a cache.
        val req = Request.Builder()
            .url(apiUrl("/api/web/ping"))
            .header("Cache-Control", "no-cache")
            .get()
            .build()
        client.newCall(req).execute().use { r ->
            val body = r.peekBody(MAX_PING_BYTES).string()
            val judged = PingAnswer.judge(r.code, body)
            return judged is ProbeResult.Us && PING_FEATURE in judged.features
        }
    }

    private fun fetch(uuid: String): BodiesOutcome {
        val kept = store.snapshot(uuid)
        val req = Request.Builder()
            .url(apiUrl(PATH))
            .apply { kept?.etag?.let { header("If-None-Match", it) } }
            .get()
            .build()
        client.newCall(req).execute().use { r ->
            when (r.code) {
                HTTP_OK -> return keep(uuid, ahead(r), kept)
                HTTP_NOT_MODIFIED -> {
                    // Unchanged: only the check time of the kept snapshot moves.
                    if (kept != null) store.putSnapshot(uuid, kept.copy(checkedAtMs = clock()))
                    return BodiesOutcome.NotModified
                }
                else -> return BodiesOutcome.Failed
            }
        }
    }

    /** Reads the capped body, its ETag and its source from one response. */
    private fun ahead(r: Response): Ahead {
        // Peeking one byte past the cap is what tells "too big" apart: a body of exactly 2,097,152
        // bytes passes, while one of 2,097,153 buffers MAX_BYTES + 1 bytes and is flagged.
        val head = r.peekBody(MAX_BYTES + 1)
        val tooBig = head.contentLength() > MAX_BYTES
        return Ahead(
            text = if (tooBig) "" else head.string(),
            tooBig = tooBig,
            etag = r.header("ETag"),
            source = SubscriptionDownload.sourceOf(r, isOurHost),
        )
    }

    /**
     * [kept] is the previous snapshot; without one the answer's snapshot is
     * always taken over, with one only for a complete set.
     */
    private fun keep(uuid: String, got: Ahead, kept: BodiesSnapshot?): BodiesOutcome {
        if (got.tooBig) return BodiesOutcome.Rejected("answer over $MAX_BYTES bytes")
        // Malformed JSON or a missing required field (v, key_fp, code, config) becomes Rejected
        // instead of an exception.
        val a = runCatching { JSON.decodeFromString<Answer>(got.text) }.getOrNull()
            ?: return BodiesOutcome.Rejected("not the C29 contract")
        // The version is checked before key_fp, so an answer from another contract is reported as
        // such, whatever key it names.
        if (a.v != CONTRACT_VERSION) return BodiesOutcome.Rejected("contract v${a.v}")
        // The body names whose it is: a mirror may have served another key.
        if (a.keyFp != keyFp(uuid)) return BodiesOutcome.Rejected("the bodies of another key")
        val source = got.source
        // This check runs before any store.put, so an answer from an undeclared mirror lands no
        // body at all.
        if (source == SubSource.MIRROR_UNKNOWN) {
            return BodiesOutcome.Rejected("217 without a declared mode")
        }

        // Only the servers the store accepted count as landed.
        val landed = a.servers
            .filter { store.put(uuid, it.code, it.config, source, true) }
            .map { it.code }
        // Only a direct or proxied answer carries the complete set.
        val completeSet = source == SubSource.DIRECT || source == SubSource.MIRROR_PROXY
        // A partial answer may seed the first snapshot but never replaces an existing one.
        if (completeSet || kept == null) {
            store.putSnapshot(
                uuid,
                BodiesSnapshot(
                    got.etag,
                    a.keyFp,
                    a.mode,
                    a.current,
                    a.pinned,
                    // Only servers with a valid code go into the snapshot.
                    a.servers
                        .filter { ServerBodyStore.isCode(it.code) }
                        .map { SnapshotServer(it.code, it.load, it.recommended) },
                    a.t,
                    clock(),
                    source,
                ),
            )
        }
        if (completeSet) {
            // Everything outside the whole set of the answer is pruned; the set
            // is every code in the answer, not only the ones that landed.
            store.prune(uuid, a.servers.mapTo(mutableSetOf()) { it.code })
        }
        return BodiesOutcome.Applied(landed, source)
    }

    /** An answer fetched before the key was known. */
    class Ahead(
        internal val text: String,
        internal val tooBig: Boolean,
        internal val etag: String?,
        internal val source: SubSource,
    )
}
