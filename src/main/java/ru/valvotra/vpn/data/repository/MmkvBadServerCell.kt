package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.domain.connection.BadServerCell
import ru.valvotra.vpn.handler.MmkvManager

// The dead-server cell stays on the default settings MMKV box
internal object MmkvBadServerCell : BadServerCell {
    override fun write(value: String) {
        MmkvManager.encodeSettings("pref_k8_bad_servers_v1", value)
    }

    /**
     * Read and write must share this key, or stored entries become unreachable.
     */
    override fun read(): String? = MmkvManager.decodeSettingsString("pref_k8_bad_servers_v1")
}
