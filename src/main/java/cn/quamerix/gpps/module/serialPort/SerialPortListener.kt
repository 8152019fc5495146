/*
 * Polls a SerialPort on a background thread. start must be called first: it opens the port,
 * reports OPENED and starts the reader. write, reset, stop and each read all hold this object's
 * lock, so none of them meets a port that is half closed or half replaced. If opening fails in
 * start, the exception reaches the caller before any status is reported.
 */
package cn.quamerix.gpps.module.serialPort

import android.content.Context

import cn.quamerix.gpps.Log

import com.alibaba.fastjson.JSONObject

import java.io.IOException

/**
 * Reads a serial device on a thread of its own: each chunk that arrives goes to onMessage, each
 * change of the port's state to onStatusChange.
 */
abstract class SerialPortListener(private val path: String, private val baudrate: Int) {
    /**
     * [cfg] holds the device's `path` and `baudrate`.
     */
    constructor(cfg: JSONObject) : this(cfg.getString("path"), cfg.getIntValue("baudrate"))

    constructor(context: Context, path: String, baudrate: Int) : this(path, baudrate)

    private var port: SerialPort? = null
    /**
     * Volatile, so a stop called on another thread ends the reader's loop.
     */
    @Volatile private var running = false

    abstract fun onMessage(data: ByteArray)

    abstract fun onStatusChange(status: SerialPort.Status)

    fun start() {
        synchronized(this) {
            port = SerialPort(path, baudrate)
            running = true
        }
        onStatusChange(SerialPort.Status.OPENED)
        Thread {
            while (running) {
                val data = try {
                    // A null port means stop has already run, which ends the loop.
                    synchronized(this) { port?.read() } ?: break
                } catch (e: IOException) {
                    Log.e("SerialPort($path): ${e.message}")
                    stop()
                    // The port is closed before ERROR is reported, so a listener that reacts by
                    // calling start opens a fresh port.
                    onStatusChange(SerialPort.Status.ERROR)
                    break
                }
                // When nothing was read, the thread sleeps 10 ms before polling again; onMessage
                // runs on this thread, outside the lock.
                if (data.isNotEmpty()) onMessage(data) else Thread.sleep(10L)
            }
        }.start()
    }

    @Synchronized
    fun write(data: ByteArray) {
        port?.write(data)
    }

    /**
     * Opens the device again, as after the device itself was reset.
     */
    @Synchronized
    fun reset() {
        port?.close()
        port = SerialPort(path, baudrate)
    }

    /**
     * The reading ends and the port is closed.
     */
    @Synchronized
    fun stop() {
        running = false
        port?.close()
        port = null
    }
}
