package ru.valvotra.vpn.bootstrap

import android.util.Log
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.ConnectException
import java.net.InetAddress
import java.net.NoRouteToHostException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.valvotra.vpn.net.road.Road

/**
 * Downloads the **signed** APK into a `.part` file next to the target, resuming a
 * previous partial download only when the stored marker matches the signed manifest,
 * and checks the file against the signed SHA-256 before moving it into place.
 *
 * Mirrors are tried in the order given by [MirrorQueue], based on the current [Road].
 * [onProgress] receives (downloadedBytes, totalBytes); totalBytes may be <= 0 when the
 * signed size is unknown.
 */
class UpdateDownloader(
    private val client: OkHttpClient,
    private val metaStore: PartMetaStore,
    private val apiRoad: () -> Road? = { null },
) {
    sealed interface DownloadResult {
        data class Success(val file: File) : DownloadResult
        data class Failed(val reason: FailureReason) : DownloadResult
    }

    /**
     * Why the download failed. [NO_MIRRORS]: no usable URLs in the manifest;
     * [ALL_MIRRORS_UNREACHABLE]: every mirror failed without a verification problem;
     * [INTEGRITY_FAILED] and [OVERSIZED_BODY]: a mirror served a file that does not
     * match the signed manifest.
     */
    enum class FailureReason { NO_MIRRORS, ALL_MIRRORS_UNREACHABLE, INTEGRITY_FAILED, OVERSIZED_BODY }

    /** Outcome of a single mirror attempt. */
    internal enum class Attempt { VERIFIED, INTEGRITY_FAILED, OVERSIZED_BODY, CONNECT_FAILED, TRANSFER_BROKEN, PROTOCOL_FAILED, RANGE_RESET }

    /** Orders the mirrors and remembers connect failures per host. */
    internal val mirrorQueue = MirrorQueue()

    /**
     * Downloads [app]'s APK to [targetFile], trying the signed mirrors one after another
     * until one delivers a verified file.
     */
    suspend fun download(
        app: AppDescriptor,
        targetFile: File,
        onProgress: (downloadedBytes: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): DownloadResult = withContext(Dispatchers.IO) {
        // Blank entries are ignored. If only blanks remain, the result is NO_MIRRORS.
        val mirrors = app.apkUrls.filter { it.isNotBlank() }
        if (mirrors.isEmpty()) return@withContext DownloadResult.Failed(FailureReason.NO_MIRRORS)

        // Keeping the `.part` file in the target's directory keeps the final rename within one
        // filesystem.
        val partFile = File(targetFile.path + PART_SUFFIX)
        val progress = ProgressGate(totalBytes = app.apkSize, emit = onProgress)
        // One client for the whole download, with its own DNS wrapper.
        val callClient = freshRouteStateClient()

        var integrityFailed = false
        var oversized = false
        for (url in orderedMirrors(mirrors)) {
            // One ProgressGate is shared across all mirrors and retries, so progress stays
            // monotonic for the whole download.
            var attempt = loggedAttempt(callClient, url, app, targetFile, partFile, progress)
            if (attempt == Attempt.RANGE_RESET) {
                // The resume state was dropped: retry this mirror once from scratch.
                attempt = loggedAttempt(callClient, url, app, targetFile, partFile, progress)
                // A second reset on the same mirror is not retried again, so each mirror gets at
                // most two attempts.
                if (attempt == Attempt.RANGE_RESET) attempt = Attempt.PROTOCOL_FAILED
            }
            when (attempt) {
                Attempt.VERIFIED -> return@withContext DownloadResult.Success(targetFile)
                Attempt.INTEGRITY_FAILED -> integrityFailed = true
                Attempt.OVERSIZED_BODY -> oversized = true
                // Remember the host so the queue can move it back next time.
                Attempt.CONNECT_FAILED -> mirrorQueue.recordConnectFailure(
                    MirrorQueue.hostKey(url),
                )
                // These outcomes leave the final reason at ALL_MIRRORS_UNREACHABLE unless another
                // mirror set a flag.
                Attempt.TRANSFER_BROKEN, Attempt.PROTOCOL_FAILED, Attempt.RANGE_RESET -> Unit
            }
        }
        DownloadResult.Failed(
            when {
                // Precedence: an integrity failure on any mirror wins over an oversized body,
                // which wins over plain unreachability, even if later mirrors only failed to
                // connect.
                integrityFailed -> FailureReason.INTEGRITY_FAILED
                oversized -> FailureReason.OVERSIZED_BODY
                else -> FailureReason.ALL_MIRRORS_UNREACHABLE
            },
        )
    }

    /**
     * Returns the mirrors in the order they should be tried, based on the current [Road].
     * If the road cannot be obtained, it is treated as unknown.
     * @param signedUrls the mirror URLs from the signed manifest.
     */
    fun orderedMirrors(signedUrls: List<String>): List<String> {
        // Any failure to get the road is treated as an unknown road instead of aborting the
        // download.
        val road = try {
            apiRoad()
        } catch (e: Exception) {
            null
        }
        return mirrorQueue.order(signedUrls) { url -> MirrorQueue.ridesRoad(url, road) }
    }

    /**
     * A single attempt at one mirror. Logs the result with the mirror host only,
     * never the full URL.
     */
    internal suspend fun loggedAttempt(
        callClient: OkHttpClient,
        url: String,
        app: AppDescriptor,
        targetFile: File,
        partFile: File,
        progress: ProgressGate,
    ): Attempt {
        val host = MirrorQueue.hostKey(url)
        // Read before the attempt, which may extend, truncate or delete the file.
        val preBytes = if (partFile.isFile) partFile.length() else 0L
        val attempt = attemptMirror(callClient, url, app, targetFile, partFile, progress)
        if (attempt == Attempt.VERIFIED) {
            Log.i(TAG, "mirror $host: VERIFIED (${app.apkSize} bytes)")
        } else {
            Log.w(
                TAG,
                "mirror $host: $attempt (hadOnDisk=$preBytes, nowOnDisk=${partFile.length()}, " +
                    "signedSize=${app.apkSize})",
            )
        }
        return attempt
    }

    /** One attempt at one mirror: request, stream into the `.part` file, verify. */
    private suspend fun attemptMirror(
        callClient: OkHttpClient,
        url: String,
        app: AppDescriptor,
        targetFile: File,
        partFile: File,
        progress: ProgressGate,
    ): Attempt {
        var resumeOffset = validResumeOffset(app, partFile)

        val request = buildRequest(url, resumeOffset) ?: return Attempt.PROTOCOL_FAILED
        val response = try {
            callClient.newCall(request).execute()
        } catch (e: IOException) {
            return if (isConnectLevel(e)) Attempt.CONNECT_FAILED else Attempt.TRANSFER_BROKEN
        }
        return response.use {
            when (response.code) {
                // Resetting the offset also opens the `.part` file without append below, so stale
                // partial bytes are overwritten instead of prefixed to the full body.
                HTTP_OK -> resumeOffset = 0L // the mirror ignored Range and sends the whole body
                HTTP_PARTIAL -> Unit
                HTTP_RANGE_NOT_SATISFIABLE -> {
                    // The partial file does not fit what the mirror has: start over.
                    discardResumeState(partFile)
                    // The resume state is already dropped, so the retry is sent without a Range
                    // header.
                    return Attempt.RANGE_RESET
                }
                else -> return Attempt.PROTOCOL_FAILED
            }
            val body = response.body ?: return Attempt.PROTOCOL_FAILED

            var downloaded = resumeOffset
            var lastCheckpoint = resumeOffset
            var overBody = false
            try {
                body.byteStream().use { input ->
                    FileOutputStream(partFile, resumeOffset > 0).use { out ->
                        val buffer = ByteArray(IO_BUFFER_BYTES)
                        while (true) {
                            // The stream read blocks, so cancellation is only noticed between
                            // buffer-sized chunks.
                            currentCoroutineContext().ensureActive()
                            val read = input.read(buffer)
                            if (read < 0) break
                            // Checked before writing, so bytes beyond the signed size never reach
                            // disk. With apkSize <= 0 there is no cap.
                            if (app.apkSize > 0 && downloaded + read > app.apkSize) {
                                overBody = true
                                break
                            }
                            out.write(buffer, 0, read)
                            downloaded += read
                            progress.report(downloaded)
                            // Periodically store a resume marker.
                            if (downloaded - lastCheckpoint >= META_CHECKPOINT_BYTES) {
                                // With 8 KiB reads this happens roughly every 128 reads, at most
                                // once per MiB.
                                metaStore.write(
                                    PartMeta(
                                        url,
                                        expectedSha256 = app.apkSha256,
                                        expectedSize = app.apkSize,
                                        bytesWritten = downloaded,
                                    ),
                                )
                                lastCheckpoint = downloaded
                            }
                        }
                    }
                }
            } catch (e: IOException) {
                return persistBrokenTransfer(url, app, partFile)
            } catch (e: Throwable) {
                // Cancellation from ensureActive lands here: the partial file is kept for a later
                // resume before the exception is rethrown.
                persistBrokenTransfer(url, app, partFile)
                throw e
            }

            if (overBody) {
                // The body is larger than the signed size: drop it without hashing.
                discardResumeState(partFile)
                return Attempt.OVERSIZED_BODY
            }
            // Skipped when the signed size is unknown; the hash check alone decides then.
            if (app.apkSize > 0 && partFile.length() != app.apkSize) {
                // The `.part` file does not have the signed size.
                discardResumeState(partFile)
                return Attempt.INTEGRITY_FAILED
            }
            verifyAndPromote(app, targetFile, partFile)
        }
    }

    /**
     * Resuming is allowed only when the marker matches the signed manifest and the
     * `.part` file on disk is consistent with it. Otherwise the marker and the `.part`
     * file are dropped and 0 is returned.
     */
    private fun validResumeOffset(app: AppDescriptor, partFile: File): Long {
        val mark = metaStore.read()
        // Without a marker, any leftover `.part` file cannot be trusted and is deleted.
        if (mark == null) {
            discardResumeState(partFile)
            return 0L
        }
        val diskBytes = if (partFile.isFile) partFile.length() else 0L
        // The marker may lag the disk by up to one checkpoint, so it only has to lie within
        // 1..diskBytes, and resuming starts from the disk size. When apkSize <= 0 the last
        // condition can never hold, so an unknown size never resumes.
        val markerAliveAndLive = mark.expectedSha256.equals(app.apkSha256, ignoreCase = true) &&
            mark.expectedSize == app.apkSize &&
            mark.bytesWritten in 1L..diskBytes &&
            // A complete file has nothing left to resume.
            diskBytes < app.apkSize

        if (!markerAliveAndLive) {
            discardResumeState(partFile)
            return 0L
        }
        // Resume from the size of the `.part` file on disk.
        return diskBytes
    }

    /** Drops the resume marker and the `.part` file. */
    private fun discardResumeState(partFile: File) {
        metaStore.clear()
        if (partFile.exists()) partFile.delete()
    }

    /** Keeps a usable partial file for a later resume, otherwise drops it. */
    private fun persistBrokenTransfer(url: String, app: AppDescriptor, partFile: File): Attempt {
        val disk = if (partFile.isFile) partFile.length() else 0L
        // With apkSize <= 0 this range is empty, so a broken transfer of unknown size is always
        // dropped.
        if (disk in 1..<app.apkSize) {
            metaStore.write(
                PartMeta(
                    url,
                    expectedSha256 = app.apkSha256,
                    expectedSize = app.apkSize,
                    bytesWritten = disk,
                ),
            )
        } else {
            discardResumeState(partFile)
        }
        return Attempt.TRANSFER_BROKEN
    }

    /** Checks the SHA-256 of the `.part` file and renames it to [targetFile] on success. */
    private fun verifyAndPromote(app: AppDescriptor, targetFile: File, partFile: File): Attempt {
        val actualSha = sha256(partFile) ?: run {
            discardResumeState(partFile)
            return Attempt.INTEGRITY_FAILED
        }
        if (!actualSha.equals(app.apkSha256, ignoreCase = true)) {
            discardResumeState(partFile)
            return Attempt.INTEGRITY_FAILED
        }
        // renameTo may fail when the destination exists, so the old file is removed first.
        if (targetFile.exists()) targetFile.delete()
        if (!partFile.renameTo(targetFile)) {
            // The `.part` file and marker are left in place. Since the file is complete, the next
            // validResumeOffset drops them.
            return Attempt.PROTOCOL_FAILED
        }
        // Cleared only after the move, so a stale marker cannot match a later download.
        metaStore.clear()
        return Attempt.VERIFIED
    }

    /** Streaming SHA-256 as lowercase hex, or null if the file cannot be read. */
    private fun sha256(file: File): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        FileInputStream(file).use { input ->
            val buffer = ByteArray(IO_BUFFER_BYTES)
            while (true) {
                val read = input.read(buffer)
                if (read == -1) break
                digest.update(buffer, 0, read)
            }
        }
        // "%02x" renders each byte as two lowercase hex digits, for example -1 as "ff".
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    /** A client derived from [client] whose DNS lookups go through a delegating wrapper. */
    internal fun freshRouteStateClient(): OkHttpClient {
        val fresh = client.dns
        return client.newBuilder()
            .dns(
                object : Dns {
                    override fun lookup(hostname: String): List<InetAddress> =
                        fresh.lookup(hostname)
                },
            )
            .build()
    }

    /** Builds the GET request for a mirror, with a Range header when resuming. Null for an invalid URL. */
    private fun buildRequest(url: String, resumeOffset: Long): Request? {
        val httpUrl = url.toHttpUrlOrNull() ?: return null
        val request = Request.Builder()
            .url(httpUrl)
            .header("User-Agent", USER_AGENT)
            .get()
        if (resumeOffset > 0) {
            // Open-ended range: offset 1048576 asks for everything from byte 1048576 to the end.
            request.header("Range", "bytes=$resumeOffset-")
        }
        return request.build()
    }

    /**
     * True when the failure means the mirror could not be reached at all, judged by
     * the exception and its causes.
     */
    private fun isConnectLevel(e: IOException): Boolean {
        // Walk a limited number of causes.
        var cur: Throwable? = e
        // The fixed limit ends the walk even if causes form a cycle.
        repeat(CAUSE_CHAIN_LIMIT) {
            val step = cur ?: return false
            // A timeout is counted as unreachable and is recorded against the host.
            if (step is ConnectException ||
                step is UnknownHostException ||
                step is NoRouteToHostException ||
                step is SocketTimeoutException
            ) return true
            cur = step.cause
        }
        return false
    }

    /** Reports progress capped at the total and never going backwards. */
    internal class ProgressGate(
        private val totalBytes: Long,
        private val emit: (Long, Long) -> Unit,
    ) {
        private var floor = 0L

        fun report(bytesOnDisk: Long) {
     val capped = if (totalBytes > 0) bytesOnDisk.coerceAtMost(totalBytes) else bytesOnDisk
            // Keeping the maximum means a mirror restarting from 0 does not move progress
            // backwards. With total 1000, reports of 1200 then 300 both emit 1000.
            floor = maxOf(floor, capped)
            emit(floor, totalBytes)
        }
    }

    private companion object {
        const val TAG = "UpdateDownloader"

        const val IO_BUFFER_BYTES = 8 * 1024

        // How often a resume marker is written during a download.
        const val META_CHECKPOINT_BYTES = 1L * 1024 * 1024

        const val USER_AGENT = "ValvotraVPN-Update"

        const val PART_SUFFIX = ".part"

        // How many causes of an exception are inspected.
        const val CAUSE_CHAIN_LIMIT = 8

        const val HTTP_OK = 200
        const val HTTP_PARTIAL = 206
        const val HTTP_RANGE_NOT_SATISFIABLE = 416
    }
}
