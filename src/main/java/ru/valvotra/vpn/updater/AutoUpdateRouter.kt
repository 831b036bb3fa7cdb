package ru.valvotra.vpn.updater

/**
 * Pure routing decision for the passive startup auto-check.
 *
 * Decides which update channel the auto-check drives, as a pure function of one input:
 * whether the multichannel fallback is enabled.
 */
object AutoUpdateRouter {

    /** Which channel the passive auto-check drives. */
    enum class Channel {
        /** Signed multichannel path. */
        SIGNED_MULTICHANNEL,

        /** Single-host path, used when multichannel is disabled. */
        LEGACY_SINGLE_HOST,
    }

    /** Multichannel enabled → [Channel.SIGNED_MULTICHANNEL], otherwise [Channel.LEGACY_SINGLE_HOST]. */
    fun autoCheckChannel(multichannelEnabled: Boolean): Channel =
        if (multichannelEnabled) Channel.SIGNED_MULTICHANNEL else Channel.LEGACY_SINGLE_HOST
}
