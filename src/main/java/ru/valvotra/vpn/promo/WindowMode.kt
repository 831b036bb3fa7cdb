/*
 * Declares three window modes; declaration order fixes each constant's ordinal.
 */
package ru.valvotra.vpn.promo

enum class WindowMode { MONTHLY, DATES, ALWAYS }
