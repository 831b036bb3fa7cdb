/*
 * Tests how a subscription profile is obtained and which profile a connection starts with. The
 * first test signs a device in over raw HTTP and starts a trial. It then runs
 * SubscriptionFallbackLadder through a primary download, an IP-pinned control plane, two empty
 * rungs and a rung that builds vless lines from a local server list. Each result is imported into
 * an in-memory Shelf, and the assertions show the network rungs are cached while the built one is
 * not. The second test feeds AutoPick and InstantConnect a fixed server table, bad-server marks
 * under a movable clock and kept bodies, then checks which profile is prepared.
 */
package ru.valvotra.vpn.domain.connection

import android.app.Application
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.valvotra.vpn.bootstrap.ControlPlane
import ru.valvotra.vpn.bootstrap.ServerEntry
import ru.valvotra.vpn.di.NetworkModule
import ru.valvotra.vpn.stub.backend.StandInBackend

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ServerConfigTest {
    private val backend = StandInBackend.startForApp()
    private val client = NetworkModule.pointAtBackend(OkHttpClient.Builder()).build()

    @After
    fun tearDown() = backend.stop()

    /** Profiles in memory: one per subscription line, keyed k1, k2, … */
    private class Shelf : ProfileShelf {
        // The linked map keeps keys() in the order lines were added.
        val lines = linkedMapOf<String, Pair<String, String>>()
        var chosen: String? = null
        private var seq = 0
        override fun keys() = lines.keys.toList()
        override fun endpointOf(key: String) = lines[key]?.first?.substringAfter('@')?.substringBefore('?')
        override fun subOf(key: String) = lines[key]?.second
        override fun selected() = chosen
        override fun add(body: String, sub: String): Int =
            body.lines().filter { it.startsWith("vless://") }.onEach { lines["k${++seq}"] = it to sub }.size
        override fun select(key: String?) { chosen = key }
        override fun remove(key: String) { lines.remove(key) }
        fun selectedLine() = lines[chosen]?.first
    }

    /**
     * Posts JSON to the primary origin through the backend-pointed client and parses the reply
     * body as JSON. A missing body throws.
     */
    private fun post(path: String, json: String, token: String? = null): JSONObject {
        val request = Request.Builder().url("https://primary-origin.example$path")
            .post(json.toRequestBody("application/json".toMediaType()))
            .apply { token?.let { header("Authorization", "Bearer $it") } }.build()
        return client.newCall(request).execute().use { JSONObject(it.body!!.string()) }
    }

    /** A device with a trial subscription; returns its subscription uuid. */
    private fun subscriber(): String {
        // These three calls must run in this order, because the token from the first authorizes
        // the other two.
        val token = post("/api/web/auth/device", """{"device_id":"dev-1"}""").getString("token")
        post("/api/web/subscribe/trial", "{}", token)
        val request = Request.Builder().url("https://primary-origin.example/api/web/connection")
            .header("Authorization", "Bearer $token").build()
        return client.newCall(request).execute().use { JSONObject(it.body!!.string()).getString("uuid") }
    }

    /**
     * The expected synthesized line uses only the first entry, with its key pbk7 and its first
     * short id ab.
     */
    private val note = listOf(
        ServerEntry("NL-7", "Netherlands", "192.0.2.7", 443, "pbk7", "sni.example", listOf("ab", "cd"), "chrome", 2.0),
        ServerEntry("DE-12", "Germany", "192.0.2.12", 8443, "", "sni.example", emptyList(), "chrome", 1.0),
    )

    /** The ladder as the repository builds it for /sub/<uuid>. */
    private suspend fun resolve(uuid: String, shelf: Shelf, cached: MutableList<SubscriptionResolution>): SubscriptionResolution? {
        val url = "https://primary-origin.example/sub/$uuid?server=auto"
        // Rungs are given in ladder order: primary download, IP-pinned control plane, two that
        // always yield nothing, then a body built locally from note.
        val candidates = SubscriptionFallbackLadder.orderedCandidates(
            { SubscriptionDownload.fetch(client, url, "ValvotraVPN/1.0.57") { true }?.body },
            true,
            {
                IpPinSubscriptionChannel(client, listOf(ControlPlane("cp.example", "127.0.0.1", 1.0)), "ValvotraVPN/1.0.57")
                    .fetch("/sub/$uuid?server=auto")
            },
            { null },
            { null },
            { note.filter(VlessLineBuilder::buildable).map { VlessLineBuilder.build(it, uuid) }.joinToString("\n") },
        )
        // Each chosen body is imported into the shelf, and the last lambda collects whatever the
        // ladder caches.
        return SubscriptionFallbackLadder.resolveAndCache(candidates, { ProfileSwap.import(shelf, it, "sub") }) { cached += it }
    }

    @Test
    fun subscriptionFallsThroughTheLadderIntoProfiles() = runBlocking {
        val uuid = subscriber()
        val shelf = Shelf()
        val cached = mutableListOf<SubscriptionResolution>()

        assertEquals(SubscriptionRung.PRIMARY, resolve(uuid, shelf, cached)?.rung)
        assertEquals(1, shelf.lines.size)
        assertTrue(shelf.selectedLine()!!.startsWith("vless://$uuid@"))

        // The origin fails: the same path comes through the IP-pinned control plane and is cached too.
        backend.failNext("/sub/$uuid", 503)
        assertEquals(SubscriptionRung.HOST_FAILOVER, resolve(uuid, shelf, cached)?.rung)
        assertEquals(listOf(SubscriptionRung.PRIMARY, SubscriptionRung.HOST_FAILOVER), cached.map { it.rung })
        // The shelf still holds one line, so an import replaces the earlier profile rather than
        // adding beside it.
        assertEquals(1, shelf.lines.size)

        // Every channel fails: the profile is built on the phone from the signed note's complete servers.
        backend.failNext("/sub/$uuid", 503, times = 2)
        // Two failures cover both the primary and the pinned fetch of the path. The built rung
        // adds nothing to cached, so it stays at 2.
        assertEquals(SubscriptionRung.SYNTH, resolve(uuid, shelf, cached)?.rung)
        assertEquals(2, cached.size)
        assertEquals(
            "vless://$uuid@192.0.2.7:443?encryption=none&security=reality&flow=xtls-rprx-vision" +
                "&fp=chrome&pbk=pbk7&sni=sni.example&sid=ab&type=tcp#Netherlands%20%28direct%29",
            shelf.selectedLine(),
        )
        assertEquals(1, shelf.lines.size)
    }

    @Test
    fun startingProfileFollowsAutoPickUserChoiceAndBadMarks() = runBlocking {
        var now = 1_000_000L
        // BadServers keeps its marks in this one-string cell and reads time from now, so moving
        // now ages the marks.
        val bad = BadServers(object : BadServerCell {
            var raw: String? = null
            override fun read() = raw
            override fun write(value: String) { raw = value }
        }, { now })
        val table = AutoSnapshot(null, listOf(AutoServer("LV-2", 50, false), AutoServer("NL-10", 80, true), AutoServer("DE-11", 20, false)))
        val bodies = mapOf("NL-10" to "vless://u@10.0.0.10:443#NL-10", "DE-11" to "vless://u@10.0.0.11:443#DE-11", "LV-2" to "vless://u@10.0.0.2:443#LV-2")
        val shelf = Shelf()

        suspend fun start(target: String?): Prepared {
            // With no marks, NL-10 comes first even though it is second in the table, so the order
            // is not the table's position order.
            val order = AutoPick.order(table, bad.active(), emptyList())
            // Every kept body is treated as confirmed a second ago. The last argument tells
            // InstantConnect whether the asked target is currently marked bad.
            val local = InstantConnect.localCandidates(
                target, order, { KeptMeta(now - 1_000, confirmed = true) }, { bodies[it] },
                null, { null }, { null }, now, target != null && target in bad.active(),
            )
            return InstantConnect.prepare(local, { ProfileSwap.import(shelf, it, "sub") }, { false })
        }

        // Auto: the recommended server first.
        assertEquals(Prepared.Local("NL-10", LocalRung.AUTO_ORDER, bodies.getValue("NL-10")), start(null))
        // A server marked bad is skipped by auto for 30 minutes, then tried again.
        bad.mark("NL-10")
        assertEquals("DE-11", (start(null) as Prepared.Local).code)
        // Once BAD_MS has passed since the mark, bad.active() no longer holds NL-10.
        now += BadServers.BAD_MS
        assertEquals("NL-10", (start(null) as Prepared.Local).code)
        // The user's (or the admin-pinned) server is started as asked…
        assertEquals(Prepared.Local("LV-2", LocalRung.TARGET, bodies.getValue("LV-2")), start("LV-2"))
        // …unless it is known bad: then a working one stands in for it.
        bad.mark("LV-2")
        assertEquals(Prepared.Local("NL-10", LocalRung.INSTEAD, bodies.getValue("NL-10")), start("LV-2"))
        assertEquals("vless://u@10.0.0.10:443#NL-10", shelf.selectedLine())
    }
}
