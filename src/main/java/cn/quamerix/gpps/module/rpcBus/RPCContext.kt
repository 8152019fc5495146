/*
 * Writes one request's answers back on its WebSocket as JSON. Gson is set up to keep nulls and to
 * write org.json and fastjson values as the JSON they hold.
 */
package cn.quamerix.gpps.module.rpcBus

import com.google.gson.GsonBuilder
import com.google.gson.JsonParser
import com.google.gson.JsonSerializer

import org.java_websocket.WebSocket

/**
 * One request on the bus: its result, error and notices go back on the connection with the
 * request's id. [state] is kept for the whole connection.
 */
class RPCContext(
    private val conn: WebSocket,
    val id: Any?,
    val state: MutableMap<String, Any>
) : Writable() {

    companion object {
        /**
         * The object is turned into its JSON text and parsed back, so Gson writes that JSON and
         * not the object's internal fields.
         */
        private val orgJson = JsonSerializer<Any> { src, _, _ -> JsonParser.parseString(src.toString()) }

        /**
         * org.json and fastjson values are written as the JSON they hold.
         */
        private val gson = GsonBuilder()
            .serializeNulls()
            .registerTypeHierarchyAdapter(org.json.JSONObject::class.java, orgJson)
            .registerTypeHierarchyAdapter(org.json.JSONArray::class.java, orgJson)
            .registerTypeHierarchyAdapter(com.alibaba.fastjson.JSON::class.java,
                JsonSerializer<com.alibaba.fastjson.JSON> { src, _, _ -> JsonParser.parseString(src.toJSONString()) })
            .create()
    }

    override fun result(result: Any?) {
        send(JSONRPCResult(id, result))
    }

    override fun error(message: String?, code: Int?) {
        send(JSONRPCError(id, message, code))
    }

    /**
     * No id is sent, so the client reads this as a notification and not as an answer.
     */
    override fun notice(method: String?, params: Any?) {
        send(mapOf("jsonrpc" to "2.0", "method" to method, "params" to params))
    }

    private fun send(message: Any) {
        // A message for a connection that has already closed, such as a late answer, is dropped.
        if (conn.isOpen) {
            conn.send(gson.toJson(message))
        }
    }
}
