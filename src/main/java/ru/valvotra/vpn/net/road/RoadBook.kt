package ru.valvotra.vpn.net.road

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import ru.valvotra.vpn.bootstrap.BakedRoads
import ru.valvotra.vpn.bootstrap.ControlPlane
import ru.valvotra.vpn.bootstrap.IpSeedPair
import ru.valvotra.vpn.bootstrap.Manifest
import ru.valvotra.vpn.bootstrap.RoadEntry
import ru.valvotra.vpn.bootstrap.ServiceEntry
import java.util.LinkedHashMap

/**
 * Доска дорог: дороги из подписанного и вшитого манифестов плюс их сервисные записи.
 *
 * [isOurHost] отвечает, принадлежит ли хост одной из нелокальных дорог.
 */
class RoadBook(val roads: List<Road>, val serviceEntries: List<ServiceEntry> = emptyList()) {

    /** Нормализованные хосты всех дорог, кроме локальных. */
    private val ourHosts: Set<String> = roads
        .filter { it.origin != RoadOrigin.LOCAL }
        .map { normalizeHost(it.host) }
        .toSet()

    /** Хост [urlHost] принадлежит одной из нелокальных дорог? */
    fun isOurHost(urlHost: String): Boolean = normalizeHost(urlHost) in ourHosts

    companion object {

        /** Неявный порт https: в дороге пишется только нестандартный. */
        private const val HTTPS_PORT: Int = 443

        /** Подставной хост для проверки литерала через `IpSeedPair.ofLiteral`. */
        private const val LITERAL_PROBE_HOST: String = "literal.check"

        /**
         * @param signed подписанный манифест или `null`;
         * @param baked вшитый манифест или `null`.
         */
        fun from(signed: Manifest?, baked: Manifest?): RoadBook {
            // LinkedHashMap keeps insertion order, so roads come out signed first, then baked,
            // then built-in, and on an id collision the earliest road stays.
            val out = LinkedHashMap<String, Road>()

            // При коллизии id остаётся первая добавленная дорога: signed → baked.
            signed?.roads?.forEach { entry -> entry.roadsOf(RoadOrigin.SIGNED).forEach { out.addRoad(it) } }
            // A manifest's control planes go in after its road entries, so an entry with the same
            // id wins over a plane.
            signed?.controlPlanes?.forEach { plane -> plane.roadsOf(RoadOrigin.SIGNED).forEach { out.addRoad(it) } }
            baked?.roads?.forEach { entry -> entry.roadsOf(RoadOrigin.BAKED).forEach { out.addRoad(it) } }
            baked?.controlPlanes?.forEach { plane -> plane.roadsOf(RoadOrigin.BAKED).forEach { out.addRoad(it) } }

            // Встроенные дороги — последний резерв.
            out.addRoad(road(RoadKind.N, BakedRoads.MAIN, port = null, ipPin = null, weight = 1.0, origin = RoadOrigin.BAKED))
            // Built-in roads go in last, so a manifest road with the same id, such as
            // "N:primary.example", takes their place.
            out.addRoad(road(RoadKind.D, BakedRoads.MIRROR, port = null, ipPin = null, weight = 1.0, origin = RoadOrigin.BAKED))

            // distinctBy keeps the first occurrence, so on a duplicate id the signed service entry
            // wins over the baked one.
            val entries = buildList {
                addAll(signed?.serviceEntries.orEmpty())
                addAll(baked?.serviceEntries.orEmpty())
            }.distinctBy { it.id }

            return RoadBook(out.values.toList(), entries)
        }

        private fun LinkedHashMap<String, Road>.addRoad(road: Road) {
            // putIfAbsent, not put: a later source never overwrites an earlier road with the same
            // id.
            putIfAbsent(road.id, road)
        }

        /**
         * Дороги для записи манифеста: `name` — по имени (и с пином адреса), `ip` — только для литерала.
         */
        private fun RoadEntry.roadsOf(origin: RoadOrigin): List<Road> {
            // A host that doesn't parse drops the whole entry. The port written inside host is
            // used only when the port field is null.
            val (host, embeddedPort) = splitHostPort(host) ?: return emptyList()
            // Явный `443` идёт в неявный.
            val port = when (port) {
                null -> embeddedPort
                // Turning 443 into null keeps "N:h" and "N:h:443" from becoming two roads for one
                // endpoint. Ports outside 1..65535 drop the entry.
                HTTPS_PORT -> null
                in 1..65535 -> port
                else -> return emptyList()
            }
            // kind is trimmed and lowercased, so "IP" or " name " still match. Unknown kinds give
            // no roads.
            return when (kind.trim().lowercase()) {
                // IP-дорога берётся только для литерала и несёт свои пины.
                "ip" -> {
                    // An "ip" entry whose host is a name is dropped, not turned into a name road.
                    if (!isIpLiteral(host)) return emptyList()
                    val pinSet = RoadIdentity.normalise(pin)
                    listOf(road(RoadKind.I, host, port, null, weight, origin).copy(pins = pinSet))
                }
                "name" -> nameRoads(host, port, ipPin, weight, origin)
                else -> emptyList()
            }
        }

        private fun ControlPlane.roadsOf(origin: RoadOrigin): List<Road> {
            val (host, port) = splitHostPort(host) ?: return emptyList()
            if (isIpLiteral(host)) return listOf(road(RoadKind.I, host, port, null, weight, origin))
            return nameRoads(host, port, ipPin, weight, origin)
        }

        /** `kind:"name"` — дорога `N` по имени и, при годном пине адреса, ещё `P`. */
        private fun nameRoads(
            host: String,
            port: Int?,
            ipPin: String?,
            weight: Double,
            origin: RoadOrigin,
        ): List<Road> {
            // An empty host or an IP literal gives no name road.
            if (host.isEmpty() || isIpLiteral(host)) return emptyList()
            val name = host.lowercase()
            val nameRoad = road(RoadKind.N, name, port, null, weight, origin)
            // Дорога `P` — только при пине, который разбирается как адрес.
            val seed = ipPin?.trim()?.takeIf { IpSeedPair.ofLiteral(it, name) != null }
            // A pin that doesn't parse as an address for this name is ignored, and only the N road
            // is returned.
            return if (seed != null) listOf(nameRoad, road(RoadKind.P, name, port, seed, weight, origin)) else listOf(nameRoad)
        }

        private fun road(
            kind: RoadKind,
            host: String,
            port: Int?,
            ipPin: String?,
            weight: Double,
            origin: RoadOrigin,
        ): Road = Road(
            id = buildString {
                // The id is kind:host[:port][@pin], for example "N:a.example:8443". Roads with
                // equal ids are merged into one.
                append(kind.name)
                append(':').append(host)
                if (port != null) append(':').append(port)
                if (ipPin != null) append('@').append(ipPin)
            },
            kind = kind,
            host = host,
            port = port,
            ipPin = ipPin,
            weight = weight,
            origin = origin,
        )

        /**
         * `host[:port]` → пара или `null` на мусор. Хост и порт разбирает HttpUrl; порт `443` даёт `null`.
         */
        private fun splitHostPort(raw: String): Pair<String, Int?>? {
            val candidate = raw.trim()
            // Userinfo, path, query and fragment characters are rejected. Otherwise HttpUrl would
            // take "u@h" as host h and silently drop the rest.
            if (candidate.isEmpty() || candidate.any { it == '/' || it == '?' || it == '#' || it == '@' }) return null
            val url = "https://$candidate".toHttpUrlOrNull() ?: return null
            // HttpUrl reports 443 for https when no port is written, so "h" and "h:443" both give
            // a null port.
            return normalizeHost(url.host) to url.port.takeIf { it != HTTPS_PORT }
        }

        /** [host] — IP-литерал? */
        internal fun isIpLiteral(host: String): Boolean = IpSeedPair.ofLiteral(host, LITERAL_PROBE_HOST) != null

        /** Хост без пробелов по краям, без скобок IPv6 и в нижнем регистре. */
        internal fun normalizeHost(host: String): String = host.trim().removePrefix("[").removeSuffix("]").lowercase()
    }
}
