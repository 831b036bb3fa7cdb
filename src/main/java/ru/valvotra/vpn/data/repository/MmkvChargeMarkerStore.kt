package ru.valvotra.vpn.data.repository

import android.util.Log
import com.tencent.mmkv.MMKV

// The MMKV-backed owner of the CHARGE_MARKER store. The marker lives in its
// own MMKV instance (id = CHARGE_MARKER); the box calls are the seam that
// lets the marker logic run without the native MMKV library
class MmkvChargeMarkerStore(
    private val calls: MarkerBoxCalls,
) : ChargeMarkerStore {
    // Opens the CHARGE_MARKER box in multi-process mode
    constructor() : this(
        mmkvMarkerCalls(MMKV.mmkvWithID("CHARGE_MARKER", MMKV.MULTI_PROCESS_MODE)),
    )

    /**
     * The fault flag is passed as a lambda rather than a value, so readMarker reads it whenever it
     * asks.
     */
    override fun read(): MarkerRead =
        readMarker(calls.get, calls.has, { logFault("read", it) }, { calls.fault.raised() })

    override fun write(marker: ChargeMarker): Boolean {
        val written = writeMarker(marker.encode(), calls) { logFault("write", it) }
        // A refused write is only logged; the result goes back to the caller
        if (!written) Log.w("ChargeMarker", "CHARGE_MARKER write refused")
        return written
    }

    override fun clear() {
        // A failing remove is logged and swallowed, so clear never throws a box fault.
        runCatching { calls.remove() }
            .onFailure { logFault("clear", it) }
    }

    // Only the cause's class name is logged
    private fun logFault(op: String, error: Throwable) {
        Log.w("ChargeMarker", "CHARGE_MARKER $op failed: ${error.javaClass.simpleName}")
    }
}
