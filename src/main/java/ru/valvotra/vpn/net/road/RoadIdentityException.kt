package ru.valvotra.vpn.net.road

import java.io.IOException

/** Идентичность хоста [host] не доказана. */
class RoadIdentityException(host: String) : IOException("road identity not proven: $host")
