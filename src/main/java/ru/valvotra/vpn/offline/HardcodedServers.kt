package ru.valvotra.vpn.offline

import ru.valvotra.vpn.data.model.ServerInfo

/**
 * Offline fallback list of VPN servers.
 */
object HardcodedServers {

    /** Code of the server marked as recommended. */
    private const val RECOMMENDED_CODE = "NL-10"

    /**
     * Built when the object initialises. Codes must keep the "XX-n" form so CountryFlags can
     * resolve name and flag. Only "NL-10" is marked recommended.
     */
    val LIST: List<ServerInfo> = listOf(
        // Germany
        "DE-11", "DE-12", "DE-13",
        // Latvia
        "LV-2",  "LV-4",
        // Moldova
        "MD-1", "MD-4", "MD-5", "MD-6",
        // Netherlands
        "NL-2", "NL-7", "NL-9", "NL-10", "NL-11",
    ).map { serverInfoFor(it) }

    /**
     * Builds the [ServerInfo] rendering data for a raw node code, resolving
     * country name and flag through [CountryFlags] and marking
     * [RECOMMENDED_CODE] as recommended.
     */
    private fun serverInfoFor(code: String): ServerInfo = ServerInfo(
        code,
        CountryFlags.countryFor(code),
        CountryFlags.flagFor(code),
        code,
        0,
        code == RECOMMENDED_CODE,
    )
}
