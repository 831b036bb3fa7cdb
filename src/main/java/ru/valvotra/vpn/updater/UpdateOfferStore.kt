package ru.valvotra.vpn.updater

/**
 * Where the launch-time auto-check persists the offer it found, so it survives a process
 * death. See [UpdateOfferReducer] for when it is written, kept or cleared.
 */
interface UpdateOfferStore {
    fun read(): PersistedOffer?
    fun write(offer: PersistedOffer)
    fun clear()

    /**
     * Names of the four persisted fields. isCoherent rejects a read offer with foundVersionCode 0
     * or a blank versionName.
     */
    companion object {
        const val KEY_FOUND_CODE = "updater_offer_found_code"
        const val KEY_VERSION_NAME = "updater_offer_version_name"
        const val KEY_APK_URL = "updater_offer_apk_url"
        const val KEY_REQUIRED = "updater_offer_required"

        /**
         * A thawed offer is only worth keeping if it has a positive version code and a
         * non-blank version name. Pure so the rule is plain JVM-testable.
         */
        fun isCoherent(offer: PersistedOffer): Boolean =
            offer.foundVersionCode > 0 && offer.versionName.isNotBlank()
    }
}
