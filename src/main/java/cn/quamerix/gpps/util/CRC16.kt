/*
 * Computes a 16-bit CRC over a byte range, starting the register at 0xFFFF and shifting right with
 * the reflected polynomial 0xA001.
 */
package cn.quamerix.gpps.util

object CRC16 {

    private const val POLYNOMIAL = 0xA001

    /**
     * end is exclusive; a negative end counts back from the size, so -2 on 10 bytes stops before
     * index 8.
     */
    fun calculate(bytes: ByteArray, begin: Int, end: Int): Int {
        var crc = 0xFFFF
        var e = end
        if (e < 0) e += bytes.size
        for (i in begin until e) {
            crc = crc xor (bytes[i].toInt() and 0xFF)
            for (j in 0 until 8) {
                crc = if (crc and 1 == 0) {
                    crc shr 1
                } else {
                    crc shr 1 xor POLYNOMIAL
                }
            }
        }

        return crc
    }

    fun calculate(bytes: ByteArray, end: Int = bytes.size - 1) = calculate(bytes, 0, end)
}
