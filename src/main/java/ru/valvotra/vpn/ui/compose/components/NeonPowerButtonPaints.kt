/*
 * Holds four preset Paint objects: an anti-aliased round-capped stroke, a stroke, a round-capped
 * paint and a default one.
 */
package ru.valvotra.vpn.ui.compose.components

import android.graphics.Paint

/** Кэш кистей (не аллоцируем на кадр). */
internal class NeonPowerButtonPaints {
    /**
     * Round caps and joins soften the ends and corners of every stroke drawn with it.
     */
    val base = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }

    val bloom = Paint().apply {
        style = Paint.Style.STROKE
    }

    val knurl = Paint().apply {
        strokeCap = Paint.Cap.ROUND
    }

    val shadow = Paint()
}
