/*
 * Downloads and verifies a self-update APK. fetchVerifiedUpdate runs on the IO dispatcher and
 * first checks the version gate. It then clears the staged path from apkFile and hands the
 * download to the lazily built updateDownloader. After the download it checks size and SHA-256
 * before returning Verified, UpToDate or Failed, and it deletes any file that fails a check.
 * installedSignerSha256 separately hashes the installed package's first signing certificate.
 * downloadGradeClient derives the timeout-tuned HTTP client used when no downloader is injected.
 */
package ru.valvotra.vpn.bootstrap

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import ru.valvotra.vpn.net.road.Road
import ru.valvotra.vpn.updater.InstallStagingPaths
import ru.valvotra.vpn.updater.UpdateVersionGate

/**
 * Контроллер самообновления: version-gate, загрузка APK через
 * [UpdateDownloader], проверка размера и SHA-256 против манифеста.
 */
class UpdateController(
    private val context: Context,
    private val client: OkHttpClient,
    downloader: UpdateDownloader? = null,
    private val currentRoadResolver: () -> Road? = { null },
) {

    // Built once, on first access. An injected downloader is used as is; otherwise a new one gets
    // the download-tuned copy of client, a fresh MmkvPartMetaStore and the road resolver.
    internal val updateDownloader: UpdateDownloader by lazy {
        downloader ?: UpdateDownloader(downloadGradeClient(client), MmkvPartMetaStore(), currentRoadResolver)
    }

    /** Типизированный результат fetchVerifiedUpdate. */
    sealed interface Result {
        data class Verified(
            val file: File,
        ) : Result

        data object UpToDate : Result

        data class Failed(
            val reason: String,
        ) : Result
    }

    suspend fun fetchVerifiedUpdate(
        app: AppDescriptor,
        currentVersionCode: Int,
        onProgress: (bytesReceived: Long, totalBytes: Long) -> Unit = { _, _ -> },
    ): Result =
        withContext(Dispatchers.IO) {
            // The gate compares the manifest's versionCode with the running one. When it reports
            // no update, nothing is downloaded or deleted.
            if (!UpdateVersionGate.isUpdateAvailable(app.versionCode, currentVersionCode)) {
                return@withContext Result.UpToDate
            }
            if (app.apkUrls.isEmpty()) return@withContext Result.Failed("no signed apk_urls")

            val target = apkFile()
            // Any earlier file at the staged path is removed before the download. A failed delete
            // is swallowed by runCatching, and the download still runs.
            runCatching { if (target.exists()) target.delete() }

            when (val r = updateDownloader.download(app, target, onProgress)) {
                is UpdateDownloader.DownloadResult.Success -> {
                    // Size check is cheap, so it runs before hashing the file.
                    if (app.apkSize > 0 && target.length() != app.apkSize) {
                        Log.w(TAG, "size mismatch after download: ${target.length()} != ${app.apkSize}")
                        runCatching { target.delete() }
                        return@withContext Result.Failed("size mismatch")
                    }
                    // A non-positive apkSize skips the size check above, which leaves the hash as
                    // the only check.
                    val got = sha256(target)
                    // sha256 returns null on any read error, and that counts as a mismatch. Case
                    // is ignored, so an uppercase manifest hash still matches the lowercase
                    // digest.
                    val expected = app.apkSha256
                    if (got == null ||
                        !got.equals(expected, ignoreCase = true)
                    ) {
                        Log.w(TAG, "sha256 mismatch on downloaded file")
                        runCatching { target.delete() }
                        return@withContext Result.Failed("sha256 mismatch")
                    }
                    Log.i(TAG, "update verified (sha256 ok)")
                    Result.Verified(target)
                }
                is UpdateDownloader.DownloadResult.Failed -> {
                    Log.w(TAG, "signed download failed: ${r.reason}")
                    // No file is deleted on this path. The result carries the name of the
                    // downloader's reason.
                    Result.Failed(r.reason.name)
                }
            }
        }

    /** SHA-256 of the installed app's signing certificate. Returns null if
     *  PackageManager fails or no signing certs are present. */
    fun installedSignerSha256(): String? =
        runCatching {
            val pm = context.packageManager
            val pkg = context.packageName
            val cert: ByteArray? =
                when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.P -> {
                        val info =
                            pm
                                .getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES)
                                .signingInfo
                        // Only the first entry of apkContentsSigners is hashed. A null signingInfo
                        // or an empty list leaves cert null.
                        info?.apkContentsSigners?.firstOrNull()?.toByteArray()
                    }
                    else ->
                        @Suppress("DEPRECATION")
                        pm
                            .getPackageInfo(pkg, PackageManager.GET_SIGNATURES)
                            .signatures
                            ?.firstOrNull()
                            ?.toByteArray()
                }
            // This return is non-local: runCatching is inline, so it leaves installedSignerSha256
            // with null.
            val c = cert ?: return null
            // Each digest byte becomes two lowercase hex digits (0x0A gives "0a"), so the result
            // is 64 characters long.
            java.security.MessageDigest
                .getInstance("SHA-256")
                .digest(c)
                .joinToString(separator = "") { b -> "%02x".format(b) }
        }.getOrNull()

    internal fun sha256(file: File): String? =
        runCatching {
            val d = java.security.MessageDigest.getInstance("SHA-256")
            file.inputStream().use { input ->
                val buf = ByteArray(8 * 1024)
                var n: Int
                // Streams the file in 8 KiB chunks, so the whole APK is never held in memory. n is
                // the count of bytes read, and -1 marks the end of the stream.
                while (input.read(buf).also { n = it } != -1) d.update(buf, 0, n)
            }
            d.digest().joinToString(separator = "") { bytes -> "%02x".format(bytes) }
        }.getOrNull()

    internal fun apkFile(): File {
        // The staged APK lives under filesDir.
        val f = InstallStagingPaths.stagedApk(context.filesDir)
        // A failure to create the parent directory is swallowed, and the path is returned
        // regardless.
        runCatching { f.parentFile?.mkdirs() }
        return f
    }

    companion object {
        // Download timeouts. callTimeout is disabled (0), so a long but
        // progressing download is never cut off as a whole; stalls are
        // caught by readTimeout instead.
        private const val DOWNLOAD_CONNECT_TIMEOUT_S = 10L

        private const val DOWNLOAD_READ_TIMEOUT_S = 30L

        private const val DOWNLOAD_WRITE_TIMEOUT_S = 30L

        private const val TAG = "UpdateController"

        /**
         * newBuilder keeps the base client's settings apart from those overridden here. Connection
         * failures are retried, and hostnames are checked with TlsVerifierPolicy.standard.
         */
        internal fun downloadGradeClient(base: OkHttpClient): OkHttpClient =
            base.newBuilder()
                .connectTimeout(DOWNLOAD_CONNECT_TIMEOUT_S, TimeUnit.SECONDS)
                .readTimeout(DOWNLOAD_READ_TIMEOUT_S, TimeUnit.SECONDS)
                .writeTimeout(DOWNLOAD_WRITE_TIMEOUT_S, TimeUnit.SECONDS)
                .callTimeout(0, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .hostnameVerifier(TlsVerifierPolicy.standard)
                .build()
    }
}
