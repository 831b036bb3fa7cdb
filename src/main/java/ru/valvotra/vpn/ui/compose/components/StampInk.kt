/*
 * Prepares the paints and paths for a stamp centred at (60, 60): text along a ring, a tick, a
 * five-point star and per-index drops whose angle and size come from Confetti.rnd. The ring text
 * uses an android.graphics Path, while the tick and star use Compose Paths. The init block reads
 * ring and text, so it must stay below their declarations.
 */
package ru.valvotra.vpn.ui.compose.components

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface

// Кисти и контуры штампа: текст по кольцу, галочка, звезда и капли.
internal class StampInk(word: String) {
    val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 255, 163); textSize = 9.5f; typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    val plus = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 255, 163); textSize = 28f; textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }
    /**
     * Words under 12 chars are repeated, e.g. "OK" gives "OK · VALVOTRA VPN · OK · ".
     */
    val text = "$word · VALVOTRA VPN · " + if (word.length < 12) "$word · " else ""
    /**
     * Radius 45 around (60, 60), starting at the left. Its length is about 2π·45 ≈ 282.7, slightly
     * more than the 276 the text is fitted to.
     */
    val circle = Path().apply { addArc(RectF(15f, 15f, 105f, 105f), 180f, 359.9f) }

    init {
        // межбуквенный интервал подгоняется так, чтобы текст кольца занял длину 276
        val natural = ring.measureText(text)
        // letterSpacing is in ems, so the spare width is divided by characters times textSize. For
        // example, 200 px of text over 25 characters at 9.5 gives (276−200)/(25·9.5) ≈ 0.32 em.
        if (text.isNotEmpty()) ring.letterSpacing = (276f - natural) / (text.length * ring.textSize)
    }

    val tick = androidx.compose.ui.graphics.Path().apply { moveTo(44f, 60f); lineTo(55f, 71f); lineTo(76f, 48f) }

    /**
     * Ten points alternate between outer tips and inner corners before closing.
     */
    val star = androidx.compose.ui.graphics.Path().apply {   // 5-конечная
        moveTo(60f, 38f); lineTo(66f, 53f); lineTo(82f, 54f); lineTo(69.5f, 64f); lineTo(74f, 80f)
        lineTo(60f, 71f); lineTo(46f, 80f); lineTo(50.5f, 64f); lineTo(38f, 54f); lineTo(54f, 53f); close()
    }

    /**
     * Radians: Confetti.rnd(i, 7) is scaled by 2·KASSA_PI for each of the DROPS indices.
     */
    val dropAngle = FloatArray(DROPS) { Confetti.rnd(it, 7) * 2f * KASSA_PI }
    val dropSize = FloatArray(DROPS) { 1.4f + Confetti.rnd(it, 8) * 2.6f }

    companion object {
        const val RING_LENGTH = 276f
        const val DROPS = 11
    }
}
