package ru.valvotra.vpn.net.road

/** Отключатели, которые может выключить тактика; [wire] — их имя в tactics. */
enum class RoadSwitch(val wire: String) {
    /**
     * Tactics tokens are trimmed and lowercased before matching, so wire must be lowercase.
     */
    TUNNEL("tunnel"),
    SERVICE_ENTRY("service_entry"),
    IDEM_MONEY("idem_money"),
    CHUNK_UPLOAD("chunk_upload"),
    IP_ROADS("ip_roads");
}
