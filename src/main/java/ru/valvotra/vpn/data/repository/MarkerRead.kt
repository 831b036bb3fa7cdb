package ru.valvotra.vpn.data.repository

// Результат чтения маркера.
sealed interface MarkerRead {
    /**
     * Only Absent lets banAlive report no ban. Unreadable counts as one.
     */
    data class Present(val marker: ChargeMarker) : MarkerRead
    data object Absent : MarkerRead // ключа нет
    // Ключ есть, но значение повреждено или не разбирается.
    data object Unreadable : MarkerRead
}
