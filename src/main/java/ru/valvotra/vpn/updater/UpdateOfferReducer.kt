package ru.valvotra.vpn.updater

import ru.valvotra.vpn.data.model.UpdateInfo

/**
 * Pure policy for the persisted update offer — the "what survives a restart" layer. Like
 * [UpdateCheckReducer] it is free of Android/IO so every branch is plain JVM-testable.
 *
 * A persisted offer was above the installed build when it was written, but the installed
 * build can change afterwards. So the launch path must re-decide whether the offer is still
 * above the CURRENT installed build before surfacing it. Decisions:
 *  - still available → [SeedDecision.Offer] to surface;
 *  - found version no longer above installed → [SeedDecision.Clear]: the stale offer is
 *    dropped;
 *  - nothing persisted → [SeedDecision.None].
 *
 * Persistence itself: only a check that reached its source may write or clear the store.
 */
object UpdateOfferReducer {

    /**
     * What the launch auto-check does with whatever a previous session persisted, judged
     * against the installed build.
     */
    sealed interface SeedDecision {
        /** Nothing persisted — nothing to surface. */
        data object None : SeedDecision

        /** Still above the installed build — surface it. */
        data class Offer(val offer: PersistedOffer) : SeedDecision

        /** The stored offer is no longer above the installed build — drop it. */
        data object Clear : SeedDecision
    }

    /**
     * An offer is kept only while strictly above the installed build. For example, an offer found
     * at 42 is cleared once build 42 itself is installed.
     */
    fun seed(persisted: PersistedOffer?, installedVersionCode: Int): SeedDecision = when {
        persisted == null -> SeedDecision.None
        persisted.foundVersionCode > installedVersionCode -> SeedDecision.Offer(persisted)
        else -> SeedDecision.Clear
    }

    sealed interface PersistDecision {
        /** Overwrite the stored offer. */
        data class Write(val offer: PersistedOffer) : PersistDecision

        /** The latest reached check found nothing available — drop the stored offer. */
        data object Clear : PersistDecision

        /**
         * Leave the store untouched: the check did not reach its source, or an update is
         * surfaced but its best signed version is not above the installed build.
         */
        data object None : PersistDecision
    }

    /**
     * @param signed the check outcome; only [SignedCheck.Reached] may change the store
     * @param result [UpdateCheckReducer.reconcileSigned]'s verdict for the same outcome
     */
    fun persist(
        signed: SignedCheck,
        result: UpdateCheckReducer.SignedReconcileResult,
        installedVersionCode: Int,
    ): PersistDecision {
        val surfaced = result.surfaced
        // A check that did not reach its source returns None before any comparison, so a failed
        // check never clears an offer that an earlier reached check wrote.
        if (signed !is SignedCheck.Reached) return PersistDecision.None
        return when {
            // The stored code is bestSignedVersionCode, not the surfaced entry's code, so seed
            // later compares against the signed version.
            surfaced.isAvailable && result.bestSignedVersionCode > installedVersionCode ->
                PersistDecision.Write(
                    PersistedOffer(
                        foundVersionCode = result.bestSignedVersionCode,
                        versionName = surfaced.version,
                        apkUrl = surfaced.apkUrl,
                        isRequired = surfaced.isRequired,
                    ),
                )
            // Available but not above installed falls to None below and leaves the store as it
            // was.
            !surfaced.isAvailable -> PersistDecision.Clear
            else -> PersistDecision.None
        }
    }
}
