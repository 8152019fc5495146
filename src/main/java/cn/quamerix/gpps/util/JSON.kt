/*
 * Turns objects into JSON text through one shared Gson and parses text into an org.json
 * JSONObject.
 */
package cn.quamerix.gpps.util

import com.google.gson.Gson
import org.json.JSONObject

object JSON {

    private val gson = Gson()

    fun stringify(value: Any): String {
        return gson.toJson(value)
    }

    fun parse(src: String): JSONObject {
        return JSONObject(src)
    }
}
