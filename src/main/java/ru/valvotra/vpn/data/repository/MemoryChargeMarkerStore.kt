/*
 * Holds the charge marker in one instance field, so it lasts only as long as this object.
 */
package ru.valvotra.vpn.data.repository

internal class MemoryChargeMarkerStore : ChargeMarkerStore {
    private var marker: ChargeMarker? = null
    /**
     * A null field reads as Absent, and Unreadable is never returned.
     */
    override fun read(): MarkerRead = marker?.let(MarkerRead::Present) ?: MarkerRead.Absent
    override fun write(marker: ChargeMarker): Boolean { this.marker = marker; return true }
    override fun clear() { marker = null }
}
