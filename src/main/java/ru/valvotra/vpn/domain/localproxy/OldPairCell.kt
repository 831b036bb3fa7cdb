package ru.valvotra.vpn.domain.localproxy

import kotlin.Pair

/** The old store's two string values, read and cleared as one unit. */
internal interface OldPairCell {
    /**
     * Either half may be null, and a single non-null half is enough to make getOrCreate clear the
     * store.
     */
    fun read(): Pair<String?, String?>
    /** Drop both old values. */
    fun clear()
}
