package ru.valvotra.vpn.data.repository

/**
 * Key/value storage operations, injected as lambdas.
 */
class TrailBoxCalls(
    val get: (key: String) -> String?,
    val put: (key: String, value: String) -> Boolean,
    val sync: () -> Unit,
    val remove: (key: String) -> Unit,
)
