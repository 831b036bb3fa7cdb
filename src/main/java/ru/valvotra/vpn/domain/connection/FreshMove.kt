package ru.valvotra.vpn.domain.connection

/** How a freshly fetched subscription body is applied to the running connection (see [FreshBodyPolicy]). */
enum class FreshMove { NOTHING, KEEP_FOR_NEXT, REDIAL_NOW }
