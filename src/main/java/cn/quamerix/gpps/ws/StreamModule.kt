package cn.quamerix.gpps.ws

import java.lang.reflect.InvocationTargetException

import org.java_websocket.WebSocket
import org.json.JSONException
import org.json.JSONObject

/**
 * GPPS Stream module interface.
 */
interface StreamModule {
    /**
     * Call when the module was started. (When the client connected into WebSocket server.)
     */
    fun onConnect(conn: WebSocket, params: JSONObject)

    /**
     * Receiving a message callback.
     */
    @Throws(JSONException::class)
    fun onMessage(conn: WebSocket, message: ByteArray)

    /**
     * Call when the module was stopped. (When the client disconnected from WebSocket server.)
     */
    @Throws(ClassNotFoundException::class, IllegalAccessException::class, InvocationTargetException::class)
    fun onDisconnect(conn: WebSocket)
}
