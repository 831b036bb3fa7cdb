package ru.valvotra.vpn.domain.connection

import ru.valvotra.vpn.bootstrap.ServerEntry
import ru.valvotra.vpn.util.Utils

// The demo fallback VLESS line/buildability, kept free of Android so it is JVM-testable.
object VlessLineBuilder {

    // Refuse an incomplete pool entry: a blank pbk or sni cannot make a working line.
    fun buildable(server: ServerEntry): Boolean =
        server.pbk.isNotBlank() && server.sni.isNotBlank()

    // REALITY + xtls-rprx-vision; the name gets a " (direct)" tag.
    fun build(server: ServerEntry, uuid: String): String {
        // Only the first short id is used; an empty list leaves sid with no value.
        val sid = server.sid.firstOrNull().orEmpty()
        val enc = Utils.urlEncode(server.name + " (direct)")
        val base = "vless://$uuid@${server.ip}:${server.port}" +
            "?encryption=none&security=reality&flow=xtls-rprx-vision" +
            "&fp=${server.fp}&pbk=${server.pbk}&sni=${server.sni}&sid=$sid"
        // Anything other than xhttp is tcp.
        val transport = transportParams(server)
        return "$base$transport#$enc"
    }

    /**
     * The match is case-sensitive. Missing xhttp path, host or mode are sent as empty values
     * rather than left out.
     */
    private fun transportParams(server: ServerEntry): String =
        if (server.transport == "xhttp") "&type=xhttp&path=${Utils.urlEncode(server.xhttpPath.orEmpty())}" +
            "&host=${Utils.urlEncode(server.xhttpHost.orEmpty())}" +
            "&mode=${Utils.urlEncode(server.xhttpMode.orEmpty())}" else "&type=tcp"
}
