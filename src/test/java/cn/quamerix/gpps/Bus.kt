/*
 * A blocking WebSocket client for tests. The constructor waits up to 5 seconds to connect, and
 * every message received is parsed and queued. call and notice both wait on that queue, and each
 * removes only the message it matches, so answers and notifications may arrive in any order.
 */
package cn.quamerix.gpps

import java.net.URI
import java.util.concurrent.TimeUnit

import org.java_websocket.client.WebSocketClient
import org.java_websocket.handshake.ServerHandshake
import org.json.JSONObject

/**
 * A client of the running program's WebSocket server.
 */
class Bus(path: String = "rpcBus") : WebSocketClient(URI("ws://localhost:8371/$path")) {
    private val messages = ArrayList<JSONObject>()
    /**
     * Ids start at 1 and grow with each call, so every answer can be matched to its request.
     */
    private var nextId = 1
    var closeCode = -1
    var closeReason: String? = null

    init {
        connectBlocking(5, TimeUnit.SECONDS)
    }

    override fun onOpen(handshake: ServerHandshake) {}

    /**
     * Adding and notifying under the queue's lock wakes any take that is waiting for a match.
     */
    override fun onMessage(message: String) = synchronized(messages) {
        messages.add(JSONObject(message))
        (messages as Object).notifyAll()
    }

    override fun onClose(code: Int, reason: String, remote: Boolean) {
        closeCode = code
        closeReason = reason
    }

    override fun onError(ex: Exception) {}

    /**
     * The first message that [match] takes, within [seconds]; null when none came.
     */
    fun take(seconds: Long = 10, match: (JSONObject) -> Boolean): JSONObject? {
        val end = System.nanoTime() + TimeUnit.SECONDS.toNanos(seconds)
        synchronized(messages) {
            while (true) {
                messages.firstOrNull(match)?.let {
                    messages.remove(it)
                    return it
                }
                val left = TimeUnit.NANOSECONDS.toMillis(end - System.nanoTime())
                // The wait must be positive because wait(0) waits with no limit; once the deadline
                // has passed, null is returned.
                if (left <= 0) return null
                (messages as Object).wait(left)
            }
        }
    }

    /**
     * Sends a request and gives its whole answer.
     */
    fun call(method: String, params: JSONObject = JSONObject(), seconds: Long = 10): JSONObject {
        val id = nextId++
        send(JSONObject().put("jsonrpc", "2.0").put("id", id).put("method", method).put("params", params).toString())
        return take(seconds) { it.opt("id") == id } ?: error("no answer to $method")
    }

    fun notice(method: String, seconds: Long = 10) = take(seconds) { it.optString("method") == method }
}
