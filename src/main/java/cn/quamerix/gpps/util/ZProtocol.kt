/*
 * Builds outgoing radio frames and cuts incoming bytes into frames or config replies. Parsing
 * works piece by piece: each parse returns what it found plus the unused tail, which the caller
 * puts in front of the next chunk.
 */
package cn.quamerix.gpps.util

import cn.quamerix.gpps.module.zigbee.ZigbeeProtocalUtil

/**
 * Frames of the ZigBee radio: AA, the frame's length, 00, the source and the destination address
 * (two bytes each, low first), the data, and the XOR of all the bytes before it.
 */
object ZProtocol {
    private const val HEAD = 0xAA.toByte()
    private const val DATA_OFFSET = 7
    /**
     * Seven header bytes plus the checksum, so the smallest frame, with no data, is 8 bytes.
     */
    private const val MIN_LENGTH = DATA_OFFSET + 1
    private const val CONFIG_SIZE = 15

    class Frame(val from: Int, val data: ByteArray)

    class Frames(val frames: List<Frame>, val remains: ByteArray)

    class Config(val netId: Int, val channel: Int)

    class ConfigReply(val config: Config?, val remains: ByteArray)

    private fun xor(buffer: ByteArray, begin: Int, end: Int): Byte {
        var sum = 0
        for (i in begin until end) sum = sum xor buffer[i].toInt()
        return sum.toByte()
    }

    /**
     * The frame that sends [data] to node [to].
     */
    fun makeFrame(to: Int, data: ByteArray): ByteArray {
        val frame = ByteArray(data.size + MIN_LENGTH)
        frame[0] = HEAD
        // The length byte counts the whole frame: 3 data bytes give 11. Bytes 2 to 4 are left
        // zero.
        frame[1] = frame.size.toByte()
        frame.writeUInt16LE(to.toShort(), 5)
        data.copyInto(frame, DATA_OFFSET)
        frame[frame.size - 1] = xor(frame, 0, frame.size - 1)
        return frame
    }

    /**
     * The whole frames in [buffer]; an unfinished one at its end remains for the next chunk. Bytes
     * that start no frame, and frames whose checksum is wrong, are dropped.
     */
    fun parseFrames(buffer: ByteArray): Frames {
        val frames = ArrayList<Frame>()
        var start = 0
        while (true) {
            // If no head byte is left, start reaches the end and the remains are empty.
            while (start < buffer.size && buffer[start] != HEAD) start++
            if (buffer.size - start < 2) break
            val end = start + (buffer[start + 1].toInt() and 0xFF)
            // A length below 8 cannot be a frame, so only this head byte is skipped.
            if (end - start < MIN_LENGTH) {
                start++
                continue
            }
            // For example, a head whose length byte is 15 with only 7 bytes left stops the loop,
            // and those 7 bytes are kept.
            if (end > buffer.size) break
            if (xor(buffer, start, end - 1) == buffer[end - 1]) {
                frames.add(Frame(buffer.readUInt16LE(start + 3), buffer.copyOfRange(start + DATA_OFFSET, end - 1)))
                start = end
            } else {
                // On a bad checksum only the head byte is dropped, so a real frame that starts
                // inside the bad one is still found.
                start++
            }
        }
        return Frames(frames, buffer.copyOfRange(start, buffer.size))
    }

    /**
     * The newest config reply in [buffer] (one read before a SETOPTS may still wait there), each
     * place read by ZigbeeProtocalUtil; what follows it remains. Until one has come whole the
     * buffer remains.
     */
    fun parseConfig(buffer: ByteArray): ConfigReply {
        // Windows start at the last 15 bytes and move left: 20 bytes try offsets 5 down to 0. A
        // buffer shorter than 15 gives an empty range and is kept whole.
        for (start in buffer.size - CONFIG_SIZE downTo 0) {
            val reply = ZigbeeProtocalUtil.parseConfig(buffer.copyOfRange(start, start + CONFIG_SIZE).toHexString())
            if (reply.containsKey("channel")) {
                return ConfigReply(Config(reply.getIntValue("net_id"), reply.getIntValue("channel")),
                    buffer.copyOfRange(start + CONFIG_SIZE, buffer.size))
            }
        }
        return ConfigReply(null, buffer)
    }
}
