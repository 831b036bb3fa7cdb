package ru.valvotra.vpn.data.repository

// Набор операций над хранилищем маркера.
class MarkerBoxCalls(
    val get: () -> String?, val has: () -> Boolean, val put: (String) -> Boolean,
    val sync: () -> Unit, val remove: () -> Unit, val fault: ChargeMarkerFault,
)
