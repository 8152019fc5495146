/*
 * Reads and writes 16-bit unsigned values at a byte offset in big- or little-endian order, sets or
 * clears single bits in place, and renders numbers and byte arrays as uppercase hex using the
 * shared HEX_DIGITS table.
 */
@file:JvmName("ByteArrayKt")

package cn.quamerix.gpps.util

val HEX_DIGITS = charArrayOf('0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F')
fun ByteArray.readUInt16BE(offset: Int = 0): Int {
    // Infix calls bind left to right, so this is ((byte and 0xFF) shl 8); bytes 0x12, 0x34 give
    // 0x1234.
    val b1 = this[offset].toInt() and 0xFF shl 8
    val b2 = this[offset + 1].toInt() and 0xFF

    return b1 + b2
}

fun ByteArray.readUInt16LE(offset: Int = 0): Int {
    val b1 = this[offset + 1].toInt() and 0xFF shl 8
    val b2 = this[offset].toInt() and 0xFF

    return (b1 + b2) and 0xFFFF
}

fun ByteArray.writeUInt16BE(value: Short, offset: Int = 0) {
    this[offset] = value.toInt().shr(8).and(0xFF).toByte()
    this[offset + 1] = value.toInt().and(0xFF).toByte()
}

fun ByteArray.writeUInt16LE(value: Short, offset: Int = 0) {
    this[offset + 1] = value.toInt().and(0xFFFF).shr(8).and(0xFF).toByte()
    this[offset] = value.toInt().and(0xFF).toByte()
}

/**
 * bitOffset 0 is the least significant bit; all other bits of the byte are kept.
 */
fun ByteArray.writeBit(bit: Boolean, byteOffset: Int = 0, bitOffset: Int = 0) {
    if (bit) {
        this[byteOffset] = (this[byteOffset].toInt().and(0xFF).or(1 shl bitOffset)).toByte()
    } else {
        this[byteOffset] = (this[byteOffset].toInt().and(0xFF).and((1 shl bitOffset).inv())).toByte()
    }
}

/**
 * The do-while emits at least one digit, so 0 gives "0", and ushr treats negatives as unsigned, so
 * -1 gives "FFFFFFFF"; there is no zero padding.
 */
fun Int.toHexString(): String {
    var result = ""
    var value = this

    do {
        val digit = value and 0xF
        result = HEX_DIGITS[digit] + result
        value = value.ushr(4)
    } while (value > 0)

    return result
}

fun Short.toHexString(): String {
    return this.toInt().and(0xFFFF).toHexString()
}

fun Byte.toHexString(): String {
    return this.toInt().and(0xFF).toHexString()
}

/**
 * Each byte always yields two digits, so 0x0A becomes "0A".
 */
fun ByteArray.toHexString(): String {
    val result = CharArray(this.size * 2)
    for ((i, n) in this.withIndex()) {
        val v = n.toInt().and(0xFF)
        var i2 = i * 2
        result[i2++] = HEX_DIGITS[v.ushr(4) and 0xF]
        result[i2] = HEX_DIGITS[v and 0xF]
    }

    return String(result)
}
