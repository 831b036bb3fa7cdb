package ru.valvotra.vpn.data.repository

interface ChargeMarkerStore {
    fun read(): MarkerRead
    fun write(marker: ChargeMarker): Boolean
    fun clear()
    // Стирает маркер, только если он всё ещё тот, что записан в момент atMs.
    fun clearIfAt(atMs: Long) {
        val read = read()
        // A marker with another atMs, or an Unreadable one, is kept.
        if (read is MarkerRead.Present && read.marker.atMs == atMs) clear()
    }
}
