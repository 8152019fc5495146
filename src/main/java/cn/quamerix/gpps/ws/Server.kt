/*
 * Runs a WebSocket server that routes each connection to a stream module chosen by the first
 * segment of its request path. On open it looks the module class up in Constants.modules, builds
 * an instance with the Android context through reflection, stores it in a per-connection map keyed
 * by class name and calls onConnect with the query parameters as JSON. Text and binary frames are
 * then passed to that instance's onMessage as bytes. On close every stored instance gets
 * onDisconnect before the connection's entry is dropped.
 */
package cn.quamerix.gpps.ws

import android.content.Context

import cn.quamerix.gpps.Constants
import cn.quamerix.gpps.Log

import java.io.UnsupportedEncodingException
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.charset.Charset
import java.util.concurrent.ConcurrentHashMap

import org.java_websocket.WebSocket
import org.java_websocket.framing.CloseFrame
import org.java_websocket.handshake.ClientHandshake
import org.java_websocket.server.WebSocketServer
import org.json.JSONObject

/**
 * WebSocket server.
 *
 * @param context The context passed to each module instance.
 * @param address The socket address bind hostname and port.
 */
class Server(val context: Context, address: InetSocketAddress) : WebSocketServer(address) {

    /**
     * Holds module instances per connection, keyed by class name; onOpen fills it, onMessage reads
     * it, and onClose calls every instance and then removes the entry.
     */
    private val modules = ConcurrentHashMap<WebSocket, HashMap<String, Any>>()

    companion object {

        /**
         * Get a module class by given moduleName.
         */
        private fun moduleClass(path: String): Class<out Any>? {
            return Constants.modules[path]
        }

        /**
         * Get the module name by given WebSocket.
         *
         * WebSocket path: /<ModuleName>/any...
         */
        private fun moduleName(conn: WebSocket): String {
            // Takes the first path segment, so descriptor "/camera/live?id=3" gives path
            // "camera/live" and module name "camera".
            return path(conn).split("/", limit = 2)[0]
        }

        /**
         * Get the module class by given WebSocket.
         */
        private fun moduleClass(conn: WebSocket): Class<out Any>? {
            return moduleClass(moduleName(conn))
        }

        /**
         * Get the path string by given WebSocket object.
         */
        fun path(conn: WebSocket): String {
            // Leading and trailing slashes are trimmed before the query is cut off, so
            // "/camera/live?id=3" becomes "camera/live".
            return conn.resourceDescriptor.trim('/').split("?", limit = 2)[0]
        }

        /**
         * Get the params json by given WebSocket object.
         */
        fun params(conn: WebSocket): JSONObject {
            val params = JSONObject()

            // Only the text after the first "?" is parsed, and values are stored as undecoded
            // strings; "?id=3&raw" yields {"id":"3"}, and a repeated key keeps its last value.
            val parts = conn.resourceDescriptor.split("?", limit = 2)
            if (parts.count() > 1) {
                val p = parts[1].split("&")
                for (i in p) {
                    try {
                        // A pair without "=" makes t[1] throw, which is caught below, so that pair
                        // is skipped and the rest still parse; any text after a second "=" is
                        // dropped.
                        val t = i.split("=")
                        params.put(t[0], t[1])
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            return params
        }
    }

    override fun onStart() {
        Log.i("GPPS WebSocket Server started")
    }

    /**
     * When a client connected to the server.
     */
    override fun onOpen(conn: WebSocket, handshake: ClientHandshake) {
        // Create the module list if not exists.
        if (! modules.containsKey(conn)) {
            modules[conn] = HashMap()
        }

        val mo = modules[conn]!!

        // Start a new instance of it.
        val module = moduleClass(conn)
        // Only classes that list StreamModule among their directly declared interfaces are
        // accepted; an unknown name or any other class closes the connection with a normal close
        // code and the path in the reason.
        if (module != null && module.genericInterfaces.contains(StreamModule::class.java)) {
            Log.d("onOpen module=${module.name}")
            // The module needs a public constructor taking a Context; because the instance is
            // stored before onConnect runs, a throwing onConnect closes the connection, but
            // onClose still sends onDisconnect to that instance.
            try {
                // Create a new instance.
                val instance = module.getConstructor(Context::class.java).newInstance(this.context)

                // Save the module instance into modules list.
                mo[module.name] = instance

                // Method onConnect() call.
                module.getMethod("onConnect", WebSocket::class.java, JSONObject::class.java)
                    .invoke(instance, conn, params(conn))
            } catch (e: Exception) {
                // Reflection wraps a module's own exceptions, so the cause is logged and used as
                // the close reason when there is one.
                Log.e("onOpen module=${module.name}: ${e.cause ?: e}")
                conn.close(CloseFrame.UNEXPECTED_CONDITION, "${e.cause ?: e}")
            }
        } else {
            conn.close(CloseFrame.NORMAL, "非法的路径: ${path(conn)}")
        }
    }

    /**
     * When a client leaved the server.
     */
    override fun onClose(conn: WebSocket, code: Int, reason: String, remote: Boolean) {
        Log.d("onClose code=$code reason=$reason remote=$remote")

        // A connection with no entry is ignored.
        val mo = modules[conn] ?: return

        try {
            for ((module, instance) in mo) {
                // Keys are class names, so each class is loaded again by name to find its
                // onDisconnect.
                val m = Class.forName(module)
                m.getMethod("onDisconnect", WebSocket::class.java).invoke(instance, conn)
            }
        } finally {
            // The entry is removed even if an onDisconnect throws, although instances after the
            // failing one are then not called.
            modules.remove(conn)
        }
    }

    /**
     * When received a string message.
     */
    override fun onMessage(conn: WebSocket, message: String) {
        // Transform the message into a byte buffer and pass into it.
        try {
            // Text frames are encoded as UTF-8 and passed to the binary handler, so modules only
            // ever receive bytes.
            val charset = Charset.forName("UTF-8")
            val buffer = ByteBuffer.wrap(message.toByteArray(charset))
            this.onMessage(conn, buffer)
        } catch (e: UnsupportedEncodingException) {
            Log.d("onMessage error: $message")
        }
    }

    /**
     * When received a binary message.
     */
    override fun onMessage(conn: WebSocket, message: ByteBuffer) {
        // Returns without action if the connection is unknown, its path maps to no module, or no
        // instance was stored because construction failed.
        val mo = modules[conn] ?: return
        val module = moduleClass(conn) ?: return
        val instance = mo[module.name] ?: return

        try {
            // array() returns the buffer's whole backing array, which for text frames is exactly
            // the encoded message.
            val msg = message.array()
            Log.d("onMessage module=${module.name} length=${msg.size}")
            module.getMethod("onMessage", WebSocket::class.java, ByteArray::class.java)
                .invoke(instance, conn, msg)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * When some errors occurred.
     */
    override fun onError(conn: WebSocket?, e: Exception?) {
        if (e != null) {
            Log.d(e.message ?: e.toString())
        }
    }
}
