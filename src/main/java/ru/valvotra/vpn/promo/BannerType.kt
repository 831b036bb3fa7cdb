/*
 * The two banner kinds that the parser and policy handle differently.
 */
package ru.valvotra.vpn.promo

enum class BannerType {
    PROMO,
    IMPORTANT,
}
