package ru.valvotra.vpn.net.road

import java.io.IOException
import java.net.Socket
import okhttp3.Call
import okhttp3.Connection
import okhttp3.EventListener
import okhttp3.Response

/**
 * Dials that a road switch can cut. [attempt] runs one dial on the calling thread and hands it a
 * cut: when [RoadService] leaves the road while the dial still hangs, the cut closes the dial's
 * socket, so the dial fails with an [IOException] and the caller may go on on the new road.
 * [Leave] says how far a request may be cut: never, only before its connection is acquired, or
 * at any point. The socket is learned from [events], which must be the client's event listener
 * (or be fed by it): OkHttp reports the connection on the thread that runs the dial.
 */
class RoadDials(private val inner: EventListener.Factory? = null) {

    enum class Leave { NEVER, UNCONNECTED, ANY }

    private val current = ThreadLocal<Dial?>()

    /** Null — the dial is not taken (a [Leave.NEVER] request goes out uncuttable). */
    fun attempt(leave: Leave, dial: ((() -> Unit) -> Response)): Response? {
        if (leave == Leave.NEVER) return null
        val mine = Dial(leave)
        current.set(mine)
        try {
            return dial(mine::cut)
        } catch (e: IOException) {
            if (mine.wasCut) throw IOException("road left while dialing", e)
            throw e
        } finally {
            current.remove()
        }
    }

    /** Reports each call's connection to the dial running on its thread; [inner] hears everything too. */
    val events: EventListener.Factory = EventListener.Factory { call ->
        val next = inner?.create(call) ?: EventListener.NONE
        object : EventListener() {
            override fun connectionAcquired(call: Call, connection: Connection) {
                current.get()?.connected(connection.socket())
                next.connectionAcquired(call, connection)
            }

            override fun requestHeadersStart(call: Call) = next.requestHeadersStart(call)

            override fun callEnd(call: Call) = next.callEnd(call)

            override fun callFailed(call: Call, ioe: IOException) = next.callFailed(call, ioe)
        }
    }

    private class Dial(private val leave: Leave) {
        private var socket: Socket? = null
        var wasCut = false
            private set

        @Synchronized
        fun cut() {
            // A request that may leave only unconnected stays once its connection is there.
            if (leave == Leave.UNCONNECTED && socket != null) return
            wasCut = true
            socket?.close()
        }

        @Synchronized
        fun connected(s: Socket) {
            if (wasCut) s.close() else socket = s
        }
    }
}
