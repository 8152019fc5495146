/*
 * Adds Kotlin-style helpers to org.json types: map and forEach walk array indices in order, set
 * stores a value and returns it, and object forEach visits each key with its value.
 */
@file:JvmName("JSONKt")

package cn.quamerix.gpps.util

import org.json.JSONArray
import org.json.JSONObject

fun <R> JSONArray.map(transform: (Any) -> R): List<R> {
    val result = mutableListOf<R>()
    for (i in 0 until this.length()) {
        result.add(transform(this[i]))
    }

    return result
}

fun JSONArray.forEach(action: (Any) -> Unit) {
    for (i in 0 until this.length()) {
        action(this[i])
    }
}

fun <T> JSONObject.set(name: String, value: T): T {
    this.put(name, value)

    return value
}

fun JSONObject.forEach(action: (String, Any) -> Unit) {
    for (key in this.keys()) {
        action(key, this[key])
    }
}
