package ru.valvotra.vpn.domain.perapp

/** A direction + the packages it addresses, with a disallow set to fall back to. */
data class L1Program(val kind: L1Kind, val packages: Set<String>, val fallbackDisallow: Set<String>)
