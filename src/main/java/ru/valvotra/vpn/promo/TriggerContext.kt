package ru.valvotra.vpn.promo

/** Context in which a banner launch is triggered. */
enum class TriggerContext { APP_OPEN, POST_CONNECT }
