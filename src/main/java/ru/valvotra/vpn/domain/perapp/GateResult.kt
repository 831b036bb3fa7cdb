package ru.valvotra.vpn.domain.perapp

/** VPN-state gate result. */
enum class GateResult { APPLY, DEFER, NOOP }
