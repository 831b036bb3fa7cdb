/*
 * Gson writes these classes by their property names, so renaming a property changes the key in the
 * output. Under Gson's default settings, fields left null are dropped, so an inbound built without
 * listen or settings carries no such keys.
 */
package ru.valvotra.vpn.dto

import com.google.gson.JsonArray
import com.google.gson.JsonObject

/** The core config the app writes for a profile imported from a share link (Gson field names). */
data class V2rayConfig(
    var log: JsonObject = JsonObject().apply { addProperty("loglevel", "warning") },
    var inbounds: ArrayList<InboundBean> = ArrayList(),
    var outbounds: ArrayList<JsonObject> = ArrayList(),
    var routing: RoutingBean = RoutingBean(),
) {
    data class InboundBean(
        var tag: String,
        var port: Int,
        var protocol: String,
        var listen: String? = null,
        var settings: InSettingsBean? = null,
        var sniffing: JsonObject? = null,
    ) {
        data class InSettingsBean(
            var auth: String? = null,
            var udp: Boolean? = null,
            var accounts: List<AccountBean>? = null,
        ) {
            /**
             * An account is a plain user and password pair for the inbound's password auth.
             */
            data class AccountBean(var user: String, var pass: String)
        }
    }

    // IPIfNonMatch is the default domain strategy. The rules start empty and are replaced
    // wholesale by AngConfigManager.
    data class RoutingBean(
        var domainStrategy: String = "IPIfNonMatch",
        var rules: JsonArray = JsonArray(),
    )
}
