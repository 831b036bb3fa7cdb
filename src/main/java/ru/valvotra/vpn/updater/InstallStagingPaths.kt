package ru.valvotra.vpn.updater

import java.io.File

/**
 * Pure path derivation for the staged update APK.
 *
 * Kept free of any Android / `Context` import so the path contract is a plain unit-testable function.
 */
object InstallStagingPaths {

    /** Leaf name of the staged APK inside [STAGING_SUBDIR]. */
    const val APK_FILE_NAME = "valvotra-vpn-update.apk"

    /** App-private subdirectory that holds the staged APK. */
    const val STAGING_SUBDIR = "updates"

    /**
     * The staged-APK [File] under [appPrivateFilesDir].
     *
     * Layout: `<appPrivateFilesDir>/updates/valvotra-vpn-update.apk`. Pure: performs no I/O and does not
     * verify existence.
     */
    fun stagedApk(appPrivateFilesDir: File): File =
        File(File(appPrivateFilesDir, STAGING_SUBDIR), APK_FILE_NAME)
}
