/*
 * Pairs two EimiGeom.Solve values, r and l.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

import ru.valvotra.vpn.ui.compose.eimi.EimiGeom

class CupArms(val r: EimiGeom.Solve, val l: EimiGeom.Solve)
