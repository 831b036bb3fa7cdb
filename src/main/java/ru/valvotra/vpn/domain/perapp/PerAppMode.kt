package ru.valvotra.vpn.domain.perapp

/** Per-app routing mode. */
enum class PerAppMode { GLOBAL_FULL, PERAPP_ALLOWLIST, LEGACY_DENYLIST }
