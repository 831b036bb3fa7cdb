package ru.valvotra.vpn.updater

import ru.valvotra.vpn.data.model.UpdateInfo

/**
 * The typed result of the signed update check: whether the signed manifest
 * was reached.
 *
 * Modeled as a sealed type rather than a nullable so callers handle the
 * unreached case explicitly.
 */
sealed interface SignedCheck {
    /** The signed manifest was reached; carries the resulting [UpdateInfo]. */
    data class Reached(val info: UpdateInfo) : SignedCheck

    /** The signed manifest could not be reached. */
    data object Unreached : SignedCheck
}
