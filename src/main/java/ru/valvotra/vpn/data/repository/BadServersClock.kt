package ru.valvotra.vpn.data.repository

// Wall-clock time source for the bad server list.
internal val BadServersClock: () -> Long = System::currentTimeMillis
