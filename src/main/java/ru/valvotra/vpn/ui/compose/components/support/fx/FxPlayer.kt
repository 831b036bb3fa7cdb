package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * FxPlayer — движок проигрывания одного эффекта.
 *
 *  - [advance] крутит часы [t] и вызывает хаптики в момент пересечения их
 *    времени, каждую не больше одного раза;
 *  - [dismiss] ставит метку, после которой эффект гаснет, а [done]
 *    становится true через 0.3 реальной секунды;
 *  - при [calm] = true эффект считается по реальным секундам [real],
 *    хаптики не вызываются.
 *
 * [inject]: "snap" ставит t сразу в hero; при любом непустом [inject]
 * хаптики не вызываются.
 * [timeScale] — делитель хода часов [t].
 */
class FxPlayer(
    val variant: FxVariant,
    val timeScale: Double,
    val calm: Boolean,
    val inject: String? = null,
) {
    /** Часы эффекта, сек. */
    var t: Double = 0.0
        private set

    /** Реальные сек — для calm и dismiss-анимации. */
    var real: Double = 0.0
        private set

    /** Реальное время вызова [dismiss] или null. */
    var dismissAt: Double? = null
        private set

    /** Индекс следующей непроигранной хаптики. */
    private var haptIdx = 0

    /**
     * Эффект закончен: в calm — по реальным секундам после te, иначе — по
     * часам после dur; либо через 0.3 с после [dismiss].
     */
    val done: Boolean
        get() = (if (calm) real >= variant.te + 0.4 else t >= variant.dur) ||
            (dismissAt?.let { real - it >= 0.3 } ?: false)

    /**
     * Крутим часы на [dt] реальных секунд, роняем наступившие хаптики.
     * После dismiss, в calm и при [inject] хаптики не вызываются.
     */
    fun advance(dt: Double, onHapt: (String) -> Unit) {
        real += dt
        val before = t
        // In "snap" mode t jumps straight to hero on every tick and ignores dt and timeScale.
        // Otherwise timeScale 2 with dt 0.016 moves t by 0.008.
        t = if (inject == "snap") variant.hero else t + dt / timeScale
        if (dismissAt == null && !calm && inject == null) {
            // Hapt must be sorted by time, because the loop stops at the first entry later than t.
            // Entries are consumed even when they do not fire.
            while (haptIdx < variant.hapt.size && variant.hapt[haptIdx].first <= t) {
                // Only times in (before, t] fire, so an entry at exactly 0.0 is skipped on the
                // first tick.
                if (variant.hapt[haptIdx].first > before) onHapt(variant.hapt[haptIdx].second)
                haptIdx++
            }
        }
    }

    /** Запоминает момент прощания; повторный вызов ничего не меняет. */
    fun dismiss() {
        if (dismissAt == null) dismissAt = real
    }

    /**
     * Общая огибающая: full — полная альфа; calm — плавный fade-in/out по
     * реальным секундам. Dismiss умножает огибающую на затухание stepResp.
     */
    fun alpha(): Double {
        val fade = if (calm) {
            // Calm fades in over 0.25 s and fades out over 0.35 s starting at te; done only turns
            // true at te + 0.4.
            ss(real / 0.25) * (1 - ss((real - variant.te) / 0.35))
        } else 1.0
        // The dismiss fade counts real seconds since dismiss, so it runs the same under timeScale
        // and snap.
        return dismissAt?.let { fade * (1 - stepResp(real - it, 1.0, 30.0)) } ?: fade
    }
}
