package ru.valvotra.vpn.bootstrap

/**
 * The outcome of one bootstrap resolve, published by [BootstrapCoordinator.state].
 */
sealed interface BootstrapResult {
    /** A verified manifest with its freshness and where it came from. */
    data class Available(
        val manifest: Manifest,
        val freshness: Freshness,
        val source: Source,
    ) : BootstrapResult {
        /** True while the manifest is no longer fresh, so a notice about it is due. */
        val banner: Boolean get() = freshness != Freshness.FRESH
    }

    /** No network, no cache and no usable embedded seed. */
    data object Recovery : BootstrapResult

    enum class Source {
        NETWORK, CACHE, BAKED_IN;

        companion object {
            /** The baked seed wins over the network flag; without either it is the cache. */
            fun of(freshlyResolved: Boolean, bakedIn: Boolean): Source = when {
                bakedIn -> BAKED_IN
                freshlyResolved -> NETWORK
                else -> CACHE
            }
        }
    }
}
