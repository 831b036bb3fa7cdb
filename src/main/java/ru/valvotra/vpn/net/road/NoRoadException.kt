package ru.valvotra.vpn.net.road

import java.io.IOException

/** Ни одна дорога не дала ответа. */
class NoRoadException : IOException("no live road")
