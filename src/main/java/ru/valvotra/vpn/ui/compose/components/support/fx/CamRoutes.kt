/*
 * Holds four pen routes, each built by buildRoute on first access from a list of index/flag pairs.
 * k3 visits 3,4,5,0,1,2, all with false. k1 visits 2,1,0,5,4,3, all with true. k2r and k2l each
 * cover three indices with n = 90.
 */
package ru.valvotra.vpn.ui.compose.components.support.fx

/**
 * Маршруты пера для вариантов камеры; каждый строится при первом обращении.
 */
object CamRoutes {
    val k1: Route by lazy {
        buildRoute(
            listOf(2 to true, 1 to true, 0 to true, 5 to true, 4 to true, 3 to true),
            flick = doubleArrayOf(31.1, 48.2) to doubleArrayOf(29.9, 48.9), wob = 0.008,
            seed = 0.7, drift = doubleArrayOf(0.012, -0.006),
        )
    }

    val k2r: Route by lazy {
        buildRoute(listOf(5 to true, 4 to true, 3 to true), n = 90, wob = 0.006, seed = 1.9)
    }

    val k2l: Route by lazy {
        buildRoute(listOf(0 to false, 1 to false, 2 to false), n = 90, wob = 0.006, seed = 4.2)
    }

    val k3: Route by lazy {
        buildRoute(
            listOf(3 to false, 4 to false, 5 to false, 0 to false, 1 to false, 2 to false),
            wob = 0.004, seed = 2.6,
        )
    }
}
