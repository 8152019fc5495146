/*
 * Opens a device file for both reading and writing, after stty has set up its line. Construction
 * throws an APIException if the file is missing or stty exits with a non-zero code, so a
 * SerialPort that exists always has both streams open.
 */
package cn.quamerix.gpps.module.serialPort

import cn.quamerix.gpps.module.rpcBus.APIException
import cn.quamerix.gpps.module.rpcBus.JSONRPCError

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * A serial device at [path], opened raw (no echo, no line editing) at [baudrate].
 */
class SerialPort(path: String, baudrate: Int) {
    enum class Status { OPENED, ERROR }

    companion object {
        /**
         * Text for each status; for example, ERROR gives "error".
         */
        val statusText = mapOf(
            Status.OPENED to "opened",
            Status.ERROR to "error"
        )
    }

    private val input: FileInputStream
    private val output: FileOutputStream

    init {
        val file = File(path)
        if (!file.exists()) {
            throw APIException(JSONRPCError.Message.SerialPortNotFound, JSONRPCError.Code.SerialPortNotFound)
        }
        val stty = ProcessBuilder("stty", "-F", path, "raw", "-echo", baudrate.toString())
            .redirectErrorStream(true).start()
        // The merged output is drained before waitFor, so stty cannot stall on a full pipe.
        stty.inputStream.readBytes()
        if (stty.waitFor() != 0) {
            throw APIException(JSONRPCError.Message.SerialPortError, JSONRPCError.Code.SerialPortError)
        }
        input = FileInputStream(file)
        output = FileOutputStream(file)
    }

    /**
     * The bytes that have arrived; empty when none have, without waiting.
     */
    fun read(): ByteArray {
        val size = input.available()
        if (size <= 0) return ByteArray(0)
        val buffer = ByteArray(size)
        // copyOf trims the buffer to the count actually read: if 5 bytes are available but read
        // returns 3, the result has 3 bytes.
        return buffer.copyOf(input.read(buffer))
    }

    fun write(data: ByteArray) {
        output.write(data)
        output.flush()
    }

    fun close() {
        input.close()
        output.close()
    }
}
