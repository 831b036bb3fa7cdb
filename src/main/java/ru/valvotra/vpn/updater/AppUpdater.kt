package ru.valvotra.vpn.updater

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.valvotra.vpn.data.model.UpdateCheckResponse
import ru.valvotra.vpn.data.model.UpdateInfo
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.domain.dr.DrEndpointResolver

/**
 * The legacy (unsigned-manifest) update path and the hand-over to the package installer.
 *
 * The APK is staged at [InstallStagingPaths.stagedApk]; a download is checked by
 * [LegacyApkIntegrityGate] against the SHA-256 and size the update check declared
 * ([ExpectedApkMetaStore]). [installApk] hands the staged file to the package installer, once
 * installing from this source is allowed (otherwise it opens that permission's settings page).
 */
class AppUpdater(
    private val context: Context,
    private val client: OkHttpClient,
) {
    constructor(context: Context) : this(
        context,
        NetworkModule.pointAtBackend(OkHttpClient.Builder()).build(),
    )

    private val metaStore: ExpectedApkMetaStore by lazy { MmkvExpectedApkMetaStore() }

    private val stagedApk: File get() = InstallStagingPaths.stagedApk(context.filesDir)

    /**
     * Asks the backend for the latest build; a newer one (or, with [force], any) is downloaded,
     * verified and offered to the installer. Runs in the background; failures are logged.
     */
    fun checkAndUpdate(force: Boolean) {
        CoroutineScope(SupervisorJob() + Dispatchers.IO).launch {
            try {
                val info = check() ?: return@launch
                if (!info.isAvailable && !force) {
                    Log.i(TAG, "no newer build than ${installedVersionCode()}")
                    return@launch
                }
                startLegacyDownloadAndInstall(
                    apkUrl = info.apkUrl,
                    onProgress = {},
                    onVerifying = {},
                    onSuccess = {},
                    onError = { Log.w(TAG, "update failed: $it") },
                )
            } catch (e: Exception) {
                Log.w(TAG, "update check failed", e)
            }
        }
    }

    private fun check(): UpdateInfo? {
        val url = DrEndpointResolver.DEFAULT_PRIMARY_BASE.newBuilder().encodedPath(CHECK_PATH).build()
        client.newCall(Request.Builder().url(url).get().build()).execute().use { response ->
            if (!response.isSuccessful) {
                Log.w(TAG, "update check: HTTP ${response.code}")
                return null
            }
            val body = response.body?.string() ?: return null
            val parsed = json.decodeFromString(UpdateCheckResponse.serializer(), body)
            return UpdateCheckReducer.onLegacyCheckSuccess(parsed, installedVersionCode(), metaStore)
        }
    }

    /** Downloads [apkUrl], verifies it, reports [onSuccess] and offers it to the installer. */
    suspend fun startLegacyDownloadAndInstall(
        apkUrl: String,
        onProgress: (Int) -> Unit,
        onVerifying: () -> Unit,
        onSuccess: (File) -> Unit,
        onError: (String) -> Unit,
    ) {
        val error = withContext(Dispatchers.IO) {
            val served = try {
                download(apkUrl, onProgress)
            } catch (e: IOException) {
                return@withContext e.message ?: e.javaClass.simpleName
            }
            onVerifying()
            verify(served)
        }
        if (error != null) {
            onError(error)
            return
        }
        onSuccess(stagedApk)
        installApk()
    }

    /** Downloads [url] to the staged APK and verifies it; [onComplete] gets the outcome. */
    suspend fun downloadApkDirect(
        url: String,
        onProgress: (Int) -> Unit,
        onComplete: (Boolean, String?) -> Unit,
    ) {
        val error = withContext(Dispatchers.IO) {
            try {
                verify(download(url, onProgress))
            } catch (e: IOException) {
                e.message ?: e.javaClass.simpleName
            }
        }
        onComplete(error == null, error)
    }

    /**
     * Hands the staged APK to the package installer. False when there is no staged file, when
     * installing from this source is not allowed yet (its settings page is opened instead) or
     * when no installer answers.
     */
    fun installApk(): Boolean {
        val apk = stagedApk
        if (!apk.isFile) return false
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
            start(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${context.packageName}")),
            )
            return false
        }
        val uri = FileProvider.getUriForFile(context, "${context.packageName}$AUTHORITY_SUFFIX", apk)
        val install = Intent(Intent.ACTION_VIEW)
            .setDataAndType(uri, APK_MIME)
            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        return start(install)
    }

    private fun start(intent: Intent): Boolean = try {
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        true
    } catch (e: ActivityNotFoundException) {
        Log.w(TAG, "no activity for ${intent.action}", e)
        false
    }

    /** Streams [url] into the staged APK (through a `.part` file); returns the served length. */
    private fun download(url: String, onProgress: (Int) -> Unit): Long {
        val target = stagedApk
        target.parentFile?.mkdirs()
        val part = File(target.path + PART_SUFFIX)
        val request = Request.Builder().url(url).header("User-Agent", USER_AGENT).get().build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("HTTP ${response.code}")
            val body = response.body ?: throw IOException("HTTP ${response.code}: no body")
            val total = body.contentLength()
            var done = 0L
            body.byteStream().use { input ->
                part.outputStream().use { out ->
                    val buffer = ByteArray(BUFFER_BYTES)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        out.write(buffer, 0, read)
                        done += read
                        onProgress(DownloadProgress.bytesToPercent(done, total))
                    }
                }
            }
            if (target.exists()) target.delete()
            if (!part.renameTo(target)) throw IOException("staging failed")
            return total
        }
    }

    /** Null when the staged APK passes [LegacyApkIntegrityGate]; the reason otherwise (file dropped). */
    private fun verify(contentLength: Long): String? {
        val verdict = LegacyApkIntegrityGate.verify(
            stagedApk,
            metaStore.readSha256(),
            metaStore.readSize(),
            contentLength,
        )
        if (verdict !is LegacyApkIntegrityGate.Verdict.Fail) return null
        stagedApk.delete()
        return "Ошибка проверки целостности: ${verdict.why}"
    }

    private fun installedVersionCode(): Int = runCatching {
        PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0)).toInt()
    }.getOrDefault(0)

    private companion object {
        const val TAG = "AppUpdater"
        const val CHECK_PATH = "/api/app/update-check"
        const val USER_AGENT = "ValvotraVPN-Update"
        const val PART_SUFFIX = ".part"
        const val BUFFER_BYTES = 8 * 1024
        const val AUTHORITY_SUFFIX = ".fileprovider"
        const val APK_MIME = "application/vnd.android.package-archive"
        val json = Json { ignoreUnknownKeys = true }
    }
}
