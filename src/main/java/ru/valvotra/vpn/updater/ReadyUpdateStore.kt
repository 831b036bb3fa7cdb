package ru.valvotra.vpn.updater

/**
 * Synchronous persistence for the "staged APK is ready to install" marker.
 *
 * The marker is the verified `versionCode` of an APK already staged and ready
 * to hand to the installer, so a process restart can come back ready to
 * install without re-downloading. Stored under the `updater_` key prefix.
 */
interface ReadyUpdateStore {
    /** The `versionCode` of the staged-and-ready APK. */
    fun readReadyVersionCode(): Int

    /** Persist the verified `versionCode` of the staged APK. */
    fun writeReadyVersionCode(versionCode: Int)

    /** Clear the marker. */
    fun clear()

    companion object {
        // Renaming this key loses a stored marker, so a restart would no longer come back ready to
        // install.
        const val KEY_READY_VERSION = "updater_ready_version"
    }
}
