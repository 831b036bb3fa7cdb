/*
 * Maps shelf operations onto MmkvManager's server storage and AngConfigManager's batch import.
 * Each per-key lookup decodes the server config again, and a null decode reads as missing.
 */
package ru.valvotra.vpn.data.repository

import ru.valvotra.vpn.domain.connection.ProfileShelf
import ru.valvotra.vpn.handler.AngConfigManager
import ru.valvotra.vpn.handler.MmkvManager

/**
 * Production [ProfileShelf] delegating to [MmkvManager] and [AngConfigManager].
 */
object MmkvProfileShelf : ProfileShelf {

    override fun keys(): List<String> = MmkvManager.decodeServerList()

    override fun subOf(key: String): String? = MmkvManager.decodeServerConfig(key)?.subscriptionId

    override fun endpointOf(key: String): String? {
        val it = MmkvManager.decodeServerConfig(key) ?: return null
        // Null when the config has no server host; host "a.b" with port 443 yields "a.b:443".
        return it.server?.let { host -> "$host:${it.serverPort}" }
    }

    override fun selected(): String? = MmkvManager.getSelectServer().takeIf { !it.isNullOrEmpty() }

    override fun select(key: String?) {
        // An empty selection reads back as none through selected().
        MmkvManager.setSelectServer(key.orEmpty())
    }

    override fun remove(key: String) {
        MmkvManager.removeServer(key)
    }

    /**
     * Keeps only the first component of the pair that importBatchConfig returns.
     */
    override fun add(body: String, sub: String): Int =
        AngConfigManager.importBatchConfig(body, sub, true).first

    override fun readable(key: String): Boolean = MmkvManager.decodeServerConfig(key) != null
}
