/*
 * Implements a Modbus RTU master over a byte transport that a subclass supplies by overriding
 * write and by passing received bytes to read. Each DeviceUnit, one per slave address, builds
 * request frames with a CRC, queues them and sends them one at a time. read drops incoming bytes
 * while no reply is awaited. Otherwise it joins chunks into frames, checks the CRC and passes each
 * frame to the unit for its address. That unit matches the frame against its head request, decodes
 * it into a map and resolves the request's Promise, or a one-second timer rejects the request and
 * the next one is sent.
 */
package cn.quamerix.gpps.util

import cn.quamerix.gpps.Log
import java.util.LinkedList
import java.util.Timer
import java.util.TimerTask

open class ModBus {
    companion object {
        /**
         * Keyed by slave address and shared by every ModBus instance, so unit(address) returns the
         * same DeviceUnit whichever bus asks, and that unit keeps the bus that first created it.
         */
        private val DEVICE_UNITS = HashMap<Int, DeviceUnit>()
    }

    data class Frame(
        val crc: Int,
        val address: Int,
        val code: Int,
        val length: Int,
        val data: ByteArray,
    )

    /**
     * Address of the unit whose reply is awaited, or null when none is; only DeviceUnit sets and
     * clears it, through expectAddress, and read returns at once while it is null.
     */
    private var _expectAddress: Byte? = null
    /**
     * Bytes received but not yet consumed as whole frames; it is cleared on a CRC mismatch and
     * when a request times out.
     */
    private var dataBuffer: ByteArray = byteArrayOf()

    fun unit(address: Int) = DEVICE_UNITS.getOrPut(address) { DeviceUnit(this, address) }

    fun read(data: ByteArray) {
        val address = _expectAddress ?: return
        // A new chunk extends the buffer only if the buffered bytes start with the awaited
        // address; otherwise the stale bytes are dropped and the chunk starts a fresh frame.
        if (dataBuffer.isEmpty()) {
            dataBuffer = data
        } else {
            if (dataBuffer[0] == address) {
                dataBuffer += data
            } else {
                dataBuffer = data
            }
        }
        Log.d("ModBus.parseFrame: data=${dataBuffer.toHexString()}")
        // Stops on an incomplete frame, leaving the buffer for the next chunk, or on a CRC mismatch,
        // dropping the buffer; consumed frames are sliced off so several frames in one chunk are
        // each dispatched.
        while (dataBuffer.size > 5) {
            val frame = parseFrame(dataBuffer) ?: return
            // The CRC is computed over the bytes before the frame's two trailing CRC bytes, which
            // parseFrame read little-endian.
            val checkCrc = CRC16.calculate(dataBuffer, frame.length - 2)
            if (frame.crc == checkCrc) {
                // Dispatch uses the address inside the frame, and unit() creates a DeviceUnit for
                // that address if there is none yet.
                unit(frame.address).read(frame)
            } else {
                Log.d("ModBus.parseFrame: CRC error(expect=$checkCrc actual=${frame.crc})")
                dataBuffer = byteArrayOf()
                return
            }
            dataBuffer = dataBuffer.sliceArray(frame.length until dataBuffer.size)
        }
    }

    private fun expectAddress(address: Int?) {
        _expectAddress = address?.toByte()
    }

    /**
     * Returns null while the buffer is shorter than the length its header announces. For codes 1
     * to 4 the frame is address, code, byte count, that many data bytes and two CRC bytes, so a
     * byte count of 4 gives 9; any other code is taken as an 8-byte echo. Frame.data keeps bytes 2
     * up to the CRC, so for reads it starts with the byte count.
     */
    private fun parseFrame(data: ByteArray): Frame? {
        val address = data[0].toUByte().toInt()
        val code = data[1].toUByte().toInt()
        val length = when (code) {
            1, 2, 3, 4 -> +5 + data[2].toUByte().toInt()
            else -> 8
        }
        if (length > data.size) return null
        val crc = data.readUInt16LE(length - 2)
        val frame = Frame(crc, address, code, length, data.sliceArray(2 until length - 2))
        Log.d("ModBus.parseFrame: address=${address.toHexString()} code=${code.toHexString()} crc=${crc.toHexString()} length=${frame.length}")
        return frame
    }

    open fun write(data: ByteArray) {}

    data class Request(
        val data: ByteArray,
        val expectingCode: Int,
        val expectingLength: Int,
        val resolve: (Map<String, Any>) -> Unit,
        val reject: (Throwable) -> Unit,
    )

    /**
     * Holds a FIFO of requests for one slave address. Only the head is on the wire, and it stays
     * queued until a matching reply (fulFill) or its timer removes it, so the queue head and
     * expectingResponse change together under this object's lock.
     */
    class DeviceUnit(val bus: ModBus, val address: Int) {
        private val requestQueue: LinkedList<Request> = LinkedList()
        private var requestTimer: Timer? = null
        private var expectingResponse = false

        private fun writeRequest(data: ByteArray, code: Int, length: Int): Promise<Map<String, Any>> {
            // The check runs before the new request is added, so up to 11 requests can be queued;
            // when it fails, the Promise is rejected and nothing is written.
            if (requestQueue.size > 10) {
                Log.e("ModBus.Unit($address): expectation queue is full!")
                return Promise { _, reject ->
                    reject(Error("ModBus.Unit($address): expectation queue is full!"))
                }
            }
            Log.d("ModBus.Unit($address): expecting code=$code length=$length")
            return Promise { resolve, reject ->
                val request = Request(data, code, length, resolve, reject)
                // Uses the same monitor as the @Synchronized methods, so adding to the queue
                // cannot interleave with fulFill, nextRequest or the timeout task.
                synchronized(this@DeviceUnit) {
                    requestQueue.addLast(request)
                    nextRequest()
                }
            }
        }

        /**
         * Completes the head request with a decoded reply: it cancels the timeout, removes the
         * request, makes bus.read ignore further bytes, resolves the request and only then sends
         * the next queued one.
         */
        @Synchronized
        private fun fulFill(response: Map<String, Any>) {
            requestTimer?.cancel()
            requestTimer = null
            val request = requestQueue.removeFirst()
            bus.expectAddress(null)
            expectingResponse = false
            request.resolve(response)
            nextRequest()
        }

        /**
         * Writes the head request and arms its one-second timer only when no reply is awaited and
         * the queue is not empty, so callers can invoke it after any change.
         */
        @Synchronized
        private fun nextRequest() {
            if (!expectingResponse) {
                val request = requestQueue.peekFirst()
                if (request != null) {
                    expectingResponse = true
                    // The expected address is set before the write, so bus.read keeps reply bytes
                    // that arrive as soon as the request goes out.
                    bus.expectAddress(address)
                    bus.write(request.data)
                    requestTimer?.cancel()
                    requestTimer = Timer().apply {
                        schedule(object : TimerTask() {
                            override fun run(): Unit = synchronized(this@DeviceUnit) {
                                // A reply that came first has already taken this request.
                                if (requestQueue.peekFirst() !== request) return
                                requestQueue.removeFirst()
                                bus.expectAddress(null)
                                // Partial bytes of the unanswered reply are discarded so they are
                                // not joined to the next reply.
                                bus.dataBuffer = byteArrayOf()
                                expectingResponse = false
                                Log.d("ModBus.Unit($address): Expectation Timeout")
                                request.reject(Error("ModBus.Unit($address): Expectation Timeout"))
                                nextRequest()
                            }
                        }, 1000)
                    }
                }
            }
        }

        /**
         * A frame counts only if a request is queued and the frame's total length and function
         * code equal the head request's. Anything else is ignored, and the head keeps waiting for
         * its timer.
         */
        private fun isExpecting(frame: Frame): Boolean {
            if (requestQueue.isEmpty()) {
                Log.d("ModBus.Unit($address): No expectation")
                return false
            }
            val request = requestQueue.first
            if (frame.length != request.expectingLength) {
                Log.d("ModBus.Unit($address): Data length error, expected ${request.expectingLength} but got ${frame.length}")
                return false
            }
            if (frame.code != request.expectingCode) {
                Log.d("ModBus.Unit($address): Unexpected data error, expected ${request.expectingCode} but got ${frame.code}")
                return false
            }
            return true
        }

        @Synchronized
        fun read(frame: Frame) {
            // Codes outside the six handled here give null, so fulFill is not called and the
            // request runs until its timeout.
            if (!isExpecting(frame)) return
            when (frame.code) {
                0x01, 0x02 -> parseReadCoils(frame)
                0x03, 0x04 -> parseReadInputRegisters(frame)
                0x05 -> parseForceSingleCoil(frame)
                0x06 -> parsePresetSingleRegister(frame)
                0x0F -> parseForceMultipleCoils(frame)
                0x10 -> parsePresetMultipleRegisters(frame)
                else -> null
            }?.let(::fulFill)
        }

        /**
         * 读线圈状态，[dataAddress]起始地址，[length]数据个数
         */
        fun readCoilStatus(dataAddress: Int, length: Int) = readInputStatus(dataAddress, length, 1)

        /**
         * 读输入状态，[dataAddress]起始地址，[length]数据个数，[code]请求CODE
         */
        fun readInputStatus(dataAddress: Int, length: Int, code: Int = 2): Promise<Map<String, Any>> {
            // The request is address, code, start address and a 2-byte quantity, 8 bytes in all.
            // The expected reply is 5 bytes plus one per started group of 8 inputs: 10 inputs give
            // 5 + 1 + 1 = 7.
            val data = makeFrame(code, dataAddress, byteArrayOf(
                (length shr 8).toByte(), (length and 0xFF).toByte(),
            ))
            return writeRequest(data, code, 5 + (length shr 3) + if (length and 7 != 0) 1 else 0)
        }

        /**
         * 读保存寄存器，[dataAddress]起始地址，[length]数据个数
         */
        fun readHoldingRegisters(dataAddress: Int, length: Int) = readInputRegisters(dataAddress, length, 3)

        /**
         * 读输入寄存器，[dataAddress]起始地址，[length]数据个数，[code]请求CODE
         */
        fun readInputRegisters(dataAddress: Int, length: Int, code: Int = 4): Promise<Map<String, Any>> {
            val data = byteArrayOf(0, 0).also {
                it.writeUInt16BE(length.toShort(), 0)
            }
            val frame = makeFrame(code, dataAddress, data)
            // Each register takes two reply bytes, so 3 registers expect 5 + 6 = 11.
            return writeRequest(frame, code, 5 + (length shl 1))
        }

        /**
         * 强制单线圈，[dataAddress]起始地址，[state]状态
         */
        fun forceSingleCoil(dataAddress: Int, state: Boolean): Promise<Map<String, Any>> {
            // The value bytes 0xFF 0x00 switch the coil on and 0x00 0x00 switch it off; the reply
            // echoes the request, hence the length 8.
            val data = makeFrame(0x05, dataAddress, byteArrayOf(
                if (state) 0xFF.toByte() else 0, 0,
            ))
            return writeRequest(data, 0x05, 8)
        }

        /**
         * 预置单寄存器，[dataAddress]起始地址，[value]值
         */
        fun presetSingleRegister(dataAddress: Int, value: Short): Promise<Map<String, Any>> {
            val data = byteArrayOf(0, 0).also {
                it.writeUInt16BE(value, 0)
            }
            val frame = makeFrame(0x06, dataAddress, data)
            return writeRequest(frame, 0x06, 8)
        }

        /**
         * 强制多线圈，[dataAddress]起始地址，[data]数据
         */
        fun forceMultipleCoils(dataAddress: Int, data: ByteArray): Promise<Map<String, Any>> {
            // One byte per started group of 8 coils: 10 coils give 1 + 1 = 2.
            val chunks = (data.size shr 3) + if (data.size and 7 == 0) 0 else 1
            // The layout is a 2-byte coil count, a byte count, then the packed bits. Each nonzero
            // input byte sets bit i % 8 of byte 3 + (i shr 3), so input index 9 goes to bit 1 of
            // byte 4.
            val req = ByteArray(chunks + 3)
            req.writeUInt16BE(data.size.toShort(), 0)
            req[2] = chunks.toByte()
            data.forEachIndexed { i, v ->
                if (v != 0.toByte()) {
                    val index = i shr 3
                    req.writeBit(true, index + 3, i % 8)
                }
            }
            val frame = makeFrame(0x0F, dataAddress, req)
            return writeRequest(frame, 0x0F, 8)
        }

        /**
         * 预置多寄存器，[dataAddress]起始地址，[data]数据
         */
        fun presetMultipleRegisters(dataAddress: Int, data: ShortArray) : Promise<Map<String, Any>> {
            // The layout is a 2-byte register count, a byte count of twice that, then each value
            // big-endian from byte 3: 3 registers make 9 bytes with a byte count of 6.
            val req = ByteArray((data.size shl 1) + 3)
            req.writeUInt16BE(data.size.toShort(), 0)
            req[2] = (data.size shl 1).toByte()
            data.forEachIndexed { i, v ->
                req.writeUInt16BE(v, 3 + (i shl 1))
            }
            val frame = makeFrame(0x10, dataAddress, req)
            return writeRequest(frame, 0x10, 8)
        }

        /**
         * Lays out address, code, big-endian start address, the payload and then the CRC
         * little-endian in the last two bytes, so a 2-byte payload gives 8 bytes; the CRC is
         * computed before those two bytes are filled in.
         */
        fun makeFrame(code: Int, dataAddress: Int, data: ByteArray): ByteArray {
            val frame = ByteArray(data.size + 6)
            frame[0] = address.toByte()
            frame[1] = code.toByte()
            frame.writeUInt16BE(dataAddress.toShort(), 2)
            data.copyInto(frame, 4)
            frame.writeUInt16LE(CRC16.calculate(frame, -2).toShort(), frame.size - 2)
            return frame
        }
        
        companion object {
            /**
             * Expands each of the byte-count data bytes into 8 entries of 0 or 1, least
             * significant bit first, so the result always has a multiple of 8 entries: 10
             * requested coils come back as 16, the last 6 taken from unused bits.
             */
            private fun parseReadCoils(frame: Frame): Map<String, Any> {
                var data = byteArrayOf()
                for (i in 0 until frame.data[0].toUByte().toInt()) {
                    var b = frame.data[1 + i].toInt()
                    for (j in 0 until 8) {
                        data += (b.and(1)).toByte()
                        b = b shr 1
                    }
                }
                return mapOf("data" to data)
            }

            private fun parseReadInputRegisters(frame: Frame): Map<String, Any> {
                var data = shortArrayOf()
                // i walks the byte count in steps of 2, and the read at i + 1 skips the count
                // byte: a count of 6 yields 3 values.
                for (i in 0 until frame.data[0].toUByte().toInt() step 2) {
                    data += frame.data.readUInt16BE(i + 1).toShort()
                }
                return mapOf("data" to data)
            }

            private fun parseForceSingleCoil(frame: Frame): Map<String, Any> {
                val address = frame.data.readUInt16BE(0)
                // state is true only for the exact echo 0xFF 0x00; any other value bytes read as
                // false.
                val state = frame.data[2] == 255.toByte() && frame.data[3] == 0.toByte()
                return mapOf("address" to address, "state" to state)
            }

            private fun parsePresetSingleRegister(frame: Frame): Map<String, Any> {
                val address = frame.data.readUInt16BE(0)
                val value = frame.data.readUInt16BE(2)
                return mapOf("address" to address, "value" to value)
            }

            /**
             * The echo of a multiple-coil write carries the start address and the number of coils
             * written.
             */
            private fun parseForceMultipleCoils(frame: Frame): Map<String, Any> {
                val address = frame.data.readUInt16BE(0)
                val length = frame.data.readUInt16BE(2)
                return mapOf("address" to address, "length" to length)
            }

            /**
             * The echo of a multiple-register write carries the start address and the number of
             * registers written.
             */
            private fun parsePresetMultipleRegisters(frame: Frame): Map<String, Any> {
                val address = frame.data.readUInt16BE(0)
                val length = frame.data.readUInt16BE(2)
                return mapOf("address" to address, "length" to length)
            }
        }
    }
}
