// Stand-in for the VPN core library (the engine that reads the core config and carries the
// traffic). No file of the app names its API, so this is a plain stand-in that lets the app's own
// code run: it checks the config, listens on its SOCKS inbound (so a taken port fails the start
// as the core does), counts the bytes local clients send as uplink, and stops.
package vpncore

import java.io.IOException
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.atomic.AtomicLong
import kotlin.concurrent.thread
import org.json.JSONObject

class CoreController {
    @Volatile
    private var server: ServerSocket? = null
    private val uplink = AtomicLong()
    private val downlink = AtomicLong()

    val isRunning: Boolean get() = server != null

    /** Starts on [config] (the core's JSON); throws with the core's words when it cannot. */
    @Synchronized
    fun startLoop(config: String) {
        if (server != null) throw IllegalStateException("core already running")
        val root = try { JSONObject(config) } catch (e: Exception) { throw IllegalArgumentException("error unmarshal config: ${e.message}") }
        val inbounds = root.optJSONArray("inbounds") ?: throw IllegalArgumentException("no inbounds in config")
        val socks = (0 until inbounds.length()).map { inbounds.getJSONObject(it) }
            .firstOrNull { it.optString("protocol") == "socks" } ?: throw IllegalArgumentException("no socks inbound")
        val listen = socks.optString("listen").ifEmpty { "127.0.0.1" }
        val socket = ServerSocket()
        try {
            socket.bind(InetSocketAddress(listen, socks.optInt("port")))
        } catch (e: IOException) {
            socket.close()
            throw IOException("failed to listen on $listen:${socks.optInt("port")}: address already in use")
        }
        server = socket
        thread(name = "core-accept", isDaemon = true) {
            while (!socket.isClosed) {
                val client = try { socket.accept() } catch (e: IOException) { break }
                thread(isDaemon = true) {
                    client.use { c ->
                        val buf = ByteArray(8192)
                        while (true) {
                            val n = try { c.getInputStream().read(buf) } catch (e: IOException) { -1 }
                            if (n < 0) break
                            uplink.addAndGet(n.toLong())
                        }
                    }
                }
            }
        }
    }

    @Synchronized
    fun stopLoop() {
        server?.close()
        server = null
    }

    /** The bytes counted for [tag] in direction [direct] ("uplink"/"downlink") since the last query. */
    fun queryStats(tag: String, direct: String): Long = when (direct) {
        "uplink" -> uplink.getAndSet(0)
        "downlink" -> downlink.getAndSet(0)
        else -> 0L
    }
}
