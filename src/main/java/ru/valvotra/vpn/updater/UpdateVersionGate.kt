package ru.valvotra.vpn.updater

/**
 * The version half of the availability decision — pure so it is plain JVM-testable.
 * A candidate is shown only when its `versionCode` is strictly greater than the installed one.
 */
object UpdateVersionGate {
    /**
     * True iff a strictly newer versionCode is on offer. Equal or lower is not an update.
     */
    fun isUpdateAvailable(descriptorVersionCode: Int, installedVersionCode: Int): Boolean =
        descriptorVersionCode > installedVersionCode
}
