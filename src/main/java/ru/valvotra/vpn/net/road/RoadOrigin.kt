/*
 * Enumerates the three origins a road may have, with no attached behavior.
 */
package ru.valvotra.vpn.net.road

/** Происхождение дороги. */
enum class RoadOrigin {
    SIGNED,
    BAKED,
    LOCAL,
}
