package ru.valvotra.vpn.promo

/**
 * Что делать с баннером сейчас.
 */
sealed interface BannerDecision {
    /**
     * No banner should be shown now.
     */
    data object None : BannerDecision

    /**
     * Holds the banner chosen for display.
     */
    data class Show(val banner: BannerConfig) : BannerDecision
}
