package ru.valvotra.vpn.domain.localproxy

/** The two halves of the local SOCKS credential pair. */
data class LocalSocksCredentials(val user: String, val pass: String)
