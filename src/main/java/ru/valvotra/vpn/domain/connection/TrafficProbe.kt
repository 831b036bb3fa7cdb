package ru.valvotra.vpn.domain.connection

// The egress probe seam: is egress ours / neutral / a cut.
interface TrafficProbe {
    /**
     * Implementers must supply ours and neutral; only cut has a default.
     */
    suspend fun ours(): Boolean
    suspend fun neutral(): Boolean
    // Probes that cannot detect a cut keep the default false.
    suspend fun cut(): Boolean = false
}
