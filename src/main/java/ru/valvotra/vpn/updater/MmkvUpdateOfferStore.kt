package ru.valvotra.vpn.updater

import com.tencent.mmkv.MMKV

/**
 * MMKV (persistent, NO encryption) impl of [UpdateOfferStore]. Uses its own key names
 * (`updater_offer_*`), independent from [MmkvReadyUpdateStore]'s `updater_ready_version`.
 * Reads/writes are best-effort and swallow any MMKV error.
 *
 * Coherence: [write] skips any offer that [UpdateOfferStore.isCoherent] rejects, and [read]
 * treats a record without a positive code or a non-blank name as absent.
 */
class MmkvUpdateOfferStore(
    private val mmkv: MMKV = MMKV.defaultMMKV(),
) : UpdateOfferStore {

    override fun read(): PersistedOffer? {
        val code = runCatching { mmkv.decodeInt("updater_offer_found_code", 0) }.getOrDefault(0)
        // A usable record needs a positive code AND a non-blank name.
        if (code <= 0) {
            return null
        }
        // An absent name decodes to null and becomes empty, so it fails the blank check below.
        val name = runCatching { mmkv.decodeString("updater_offer_version_name") }.getOrNull().orEmpty()
        if (name.isBlank()) {
            return null
        }
        // The URL and the required flag are not checked here. A missing URL reads as empty and a
        // missing flag as false.
        return PersistedOffer(
            foundVersionCode = code,
            versionName = name,
            apkUrl = runCatching { mmkv.decodeString("updater_offer_apk_url") }.getOrNull().orEmpty(),
            isRequired = runCatching { mmkv.decodeBool("updater_offer_required", false) }.getOrDefault(false),
        )
    }

    override fun write(offer: PersistedOffer) {
        // Never persist an incoherent offer.
        if (!UpdateOfferStore.isCoherent(offer)) return
        // One runCatching covers all four encodes. If one throws, the later keys keep their
        // previous values.
        runCatching {
            mmkv.encode("updater_offer_found_code", offer.foundVersionCode)
            mmkv.encode("updater_offer_version_name", offer.versionName)
            mmkv.encode("updater_offer_apk_url", offer.apkUrl)
            mmkv.encode("updater_offer_required", offer.isRequired)
        }
    }

    override fun clear() {
        // Same shared runCatching as write: if one removal throws, the later keys remain stored.
        runCatching {
            mmkv.removeValueForKey("updater_offer_found_code")
            mmkv.removeValueForKey("updater_offer_version_name")
            mmkv.removeValueForKey("updater_offer_apk_url")
            mmkv.removeValueForKey("updater_offer_required")
        }
    }
}
