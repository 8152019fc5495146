/*
 * Decodes value payloads: float and int are read big-endian from the first four bytes, boolean and
 * byte from the first byte, and string and binary drop one leading byte.
 */
package cn.quamerix.gpps.util

import java.nio.ByteBuffer

object GProtocol {

    fun parseFloat(value: ByteArray): Float {
        val buffer = ByteBuffer.wrap(value)
        return buffer.float
    }

    fun parseBoolean(value: ByteArray): Boolean {
        return value[0].toInt() != 0
    }

    fun parseInt(value: ByteArray): Int {
        val buffer = ByteBuffer.wrap(value)
        return buffer.int
    }

    fun parseByte(value: ByteArray): Byte {
        return value[0]
    }

    fun parseString(value: ByteArray): String {
        return String(value.sliceArray(1 until value.size), Charsets.UTF_8)
    }

    fun parseBinary(value: ByteArray): ByteArray {
        return value.sliceArray(1 until value.size)
    }
}
