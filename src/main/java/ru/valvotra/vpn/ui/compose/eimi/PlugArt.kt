/*
 * Holds the plug artwork as vector paths, each parsed from an SVG path-data string whenever an
 * instance is built, with four colours shared through the companion object.
 */
package ru.valvotra.vpn.ui.compose.eimi

import androidx.compose.ui.graphics.Path

/**
 * Арт электро-вилки: контуры и цвета.
 */
class PlugArt {
    /**
     * The outline starts at the apex, runs down the right eave and wall, and uses one Q command to
     * round each bottom corner. Z then closes it back to the apex from the top of the left wall.
     */
    val house = Svg.path(
        "M0 ${mm(-24.0)} L${mm(20.0)} ${mm(-8.0)} V${mm(17.0)} Q${mm(20.0)} " +
            "${mm(20.0)} ${mm(17.0)} ${mm(20.0)} H${mm(-17.0)} " +
            "Q${mm(-20.0)} ${mm(20.0)} ${mm(-20.0)} ${mm(17.0)} V${mm(-8.0)} Z",
    )
    val houseRoof = Svg.path(
        "M" + mm(-14.0) + " " + mm(-6.0) + " L0 " + mm(-18.0) +
            " L" + mm(14.0) + " " + mm(-6.0),
    )
    val houseCross = Svg.path(
        "M0 " + mm(-4.0) + " V" + mm(6.0) + " M" + mm(-6.0) + " " + mm(1.0) +
            " H" + mm(6.0),
    )

    val homeHouse = Svg.path("M-79 56 V39 L-68 29 L-57 39 V56Z")
    val homeRoof = Svg.path("M-80.6 39.8 L-68 27.4 L-55.4 39.8")
    val homePlugWin = Svg.path("M-1.6 -.9 L0 -2.2 L1.6 -.9 V1.3 H-1.6Z")

    val sockB = Svg.path(
        "M${mm(-17.0)} ${mm(-14.0)} Q0 ${mm(-19.0)} ${mm(17.0)} ${mm(-14.0)} " +
            "Q${mm(19.5)} 0 ${mm(17.0)} ${mm(14.0)} Q0 ${mm(19.0)} ${mm(-17.0)} " +
            "${mm(14.0)} Q${mm(-19.5)} 0 ${mm(-17.0)} ${mm(-14.0)}Z",
    )
    /**
     * The arc joins two points mm(5) apart with radius mm(2.5), so it is a half circle that closes
     * the slot's lower end.
     */
    val sockBEarth = Svg.path(
        "M${mm(-2.5)} ${mm(6.4)} H${mm(2.5)} V${mm(9.0)} " +
            "A${mm(2.5)} ${mm(2.5)} 0 0 1 ${mm(-2.5)} ${mm(9.0)} Z",
    )

    val cord = Path()

    companion object {
        val SHELL = Svg.rgb("#16352a")
        val PIN = Svg.rgb("#DCE5E0")
        val RIM = Svg.rgb("#7d8a83")
        val HOLE = Svg.rgb("#121614")
    }
}
