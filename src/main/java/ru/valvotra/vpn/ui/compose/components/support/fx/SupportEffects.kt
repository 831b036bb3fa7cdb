package ru.valvotra.vpn.ui.compose.components.support.fx

import ru.valvotra.vpn.data.model.SupportEffectDto

/** Выбор действительного эффекта из доставки. */
internal object SupportEffects {

    /**
     * Выбирает свежий (ещё не проигранный, нет в [shown]) эффект с наибольшим id из доставки.
     * Элементы с id ≤ 0 и видами вне [FxVariant.KINDS] отсекаются.
     */
    fun pick(delivered: List<SupportEffectDto>, shown: ShownEffects): SupportEffectPlay? {
        val fresh = delivered
            .filter { it.id > 0L && !shown.contains(it.id) && it.kind in FxVariant.KINDS }
        // Highest id wins among fresh items. An empty delivery, or one where every item is
        // filtered out, returns null, so nothing plays.
        val best = fresh.maxByOrNull { it.id } ?: return null
        return SupportEffectPlay(best.id, best.kind)
    }
}
