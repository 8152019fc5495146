/*
 * Serves JSON-RPC over one WebSocket connection. On connect it builds every handler class and maps
 * each @RPCMethod name to an instance and a method. Each message is then parsed, looked up by name
 * and invoked through reflection, with a fresh RPCContext carrying the request id and the
 * connection's shared state map. A failure at any step goes back as a JSON-RPC error. On
 * disconnect, each instance that is an RPCModule is released and both tables are emptied, so later
 * messages find no handler.
 */
package cn.quamerix.gpps.module.rpcBus

import android.content.Context

import cn.quamerix.gpps.Constants
import cn.quamerix.gpps.Log
import cn.quamerix.gpps.annotation.RPCMethod
import cn.quamerix.gpps.ws.StreamModule

import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.concurrent.ConcurrentHashMap

import org.java_websocket.WebSocket
import org.json.JSONException
import org.json.JSONObject

/**
 * The JSON-RPC bus: one per connection, with its own instance of each handler class.
 */
class Module(private val context: Context) : StreamModule {
    private val instances = ArrayList<Any>()
    private val handlers = HashMap<String, Pair<Any, Method>>()
    /**
     * One map per connection, handed to the context of every request on it.
     */
    private val state: MutableMap<String, Any> = ConcurrentHashMap()

    override fun onConnect(conn: WebSocket, params: JSONObject) {
        for (cls in Constants.rpcModules) {
            val instance = try {
                // A class with a (Context) constructor gets the app context; any other class must
                // have a constructor with no arguments.
                cls.getConstructor(Context::class.java).newInstance(context)
            } catch (e: NoSuchMethodException) {
                cls.getConstructor().newInstance()
            }
            instances.add(instance)
            for (method in cls.methods) {
                val rpc = method.getAnnotation(RPCMethod::class.java) ?: continue
                // If two classes declare the same name, the one later in Constants.rpcModules
                // wins, because each put overwrites.
                handlers[rpc.name] = Pair(instance, method)
            }
        }
    }

    override fun onMessage(conn: WebSocket, message: ByteArray) {
        val request = try {
            JSONObject(String(message, Charsets.UTF_8))
        } catch (e: JSONException) {
            RPCContext(conn, null, state).error(JSONRPCError.Message.ParseError, JSONRPCError.Code.ParseError)
            return
        }
        // A JSON null id is turned into Kotlin null, the same as a missing id.
        val ctx = RPCContext(conn, request.opt("id")?.takeIf { it != JSONObject.NULL }, state)
        if (!request.has("method")) {
            ctx.error(JSONRPCError.Message.InvalidRequest, JSONRPCError.Code.InvalidRequest)
            return
        }
        val name = request.getString("method")
        val (instance, method) = handlers[name] ?: run {
            ctx.error(JSONRPCError.Message.MethodNotFound, JSONRPCError.Code.MethodNotFound)
            return
        }
        try {
            // Params that are missing or are not an object become an empty object.
            val params = request.optJSONObject("params") ?: JSONObject()
            // The handler's second parameter picks the JSON library: it gets the org.json object
            // if it asks for that type, otherwise a fastjson copy of it.
            val arg: Any = if (method.parameterTypes[1] == JSONObject::class.java) params
                else com.alibaba.fastjson.JSONObject.parseObject(params.toString())
            val result = method.invoke(instance, ctx, arg)
            // A handler that returns nothing answers through its context, maybe later.
            if (method.returnType != Void.TYPE) {
                ctx.result(result)
            }
        } catch (e: Exception) {
            // Unwrapping gives the handler's own exception, so an APIException it throws keeps its
            // message and code.
            val cause = if (e is InvocationTargetException) e.targetException else e
            Log.e("rpcBus $name: $cause")
            if (cause is APIException) {
                ctx.error(cause.message, cause.code)
            } else {
                ctx.error(cause.message ?: JSONRPCError.Message.InternalError, JSONRPCError.Code.InternalError)
            }
        }
    }

    override fun onDisconnect(conn: WebSocket) {
        for (instance in instances) {
            (instance as? RPCModule)?.rpcRelease()
        }
        instances.clear()
        handlers.clear()
    }
}
