/*
 * Groups a point list, six double arrays and three scalar values, all passed in at construction.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

class StrokeT(
    val pts: List<DoubleArray>,
    val u: DoubleArray,
    val tt: DoubleArray,
    val w: DoubleArray,
    val v: DoubleArray,
    val nx: DoubleArray,
    val ny: DoubleArray,
    val len: Double,
    val n: Int,
    val d: Double,
) {
    /**
     * The only reassignable property; it starts at 0.0.
     */
    var w0: Double = 0.0
}
