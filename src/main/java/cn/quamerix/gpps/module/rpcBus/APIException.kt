/*
 * Exception that carries a numeric code and turns into a JSON object with code and message fields.
 */
package cn.quamerix.gpps.module.rpcBus

import org.json.JSONObject

class APIException(message: String, val code: Int): Exception(message) {
    fun toJSONObject(): JSONObject{
        val err = JSONObject()
        err.put("code", code)
        err.put("message", super.message)
        return err
    }
}
