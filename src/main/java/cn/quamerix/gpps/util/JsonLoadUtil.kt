/*
 * Reads a text asset named by fileName through the given context, concatenates its lines and
 * parses the whole text with fastjson into a JSONObject.
 */
package cn.quamerix.gpps.util

import android.content.Context

import com.alibaba.fastjson.JSONObject

import java.io.BufferedReader
import java.io.InputStreamReader

object JsonLoadUtil {
    fun loadJson(fileName: String, context: Context): JSONObject {
        val stringBuilder = StringBuilder()
        try {
            val bf = BufferedReader(InputStreamReader(
                    context.assets.open(fileName)))
            // use closes the reader, and with it the asset stream, whether the loop ends normally
            // or by an exception.
            bf.use {
                var line: String? = bf.readLine()
                while (line != null) {
                    // Lines are joined without separators. A read error is logged and thrown on.
                    stringBuilder.append(line)
                    line = bf.readLine()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            throw e
        }

        // Parsing runs after the reader is closed. Text that is not a JSON object makes fastjson
        // throw here, outside the catch.
        return JSONObject.parseObject(stringBuilder.toString())
    }
}
