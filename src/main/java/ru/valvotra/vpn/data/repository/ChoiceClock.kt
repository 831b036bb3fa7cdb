package ru.valvotra.vpn.data.repository

/** Wall-clock time source for the choice reporter. */
internal val ChoiceClock: () -> Long = System::currentTimeMillis
