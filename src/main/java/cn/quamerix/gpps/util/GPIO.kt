/*
 * Drives GPIO pins through driver files: set and unset write the pin name and a digit to one
 * oem_gpio stream, and get reads a per-pin file under yx_gpio. Mutating methods return this so
 * calls can be chained, with close called last because the stream is opened only once.
 */
package cn.quamerix.gpps.util

import android.os.SystemClock
import android.preference.PreferenceManager
import cn.quamerix.gpps.Application
import java.io.BufferedReader
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader

class GPIO {

    /**
     * The folder of the driver's files: the setting GPIO.folder, else /proc.
     */
    private val folder = Application.theApp?.let {
        PreferenceManager.getDefaultSharedPreferences(it).getString("GPIO.folder", "/proc")
    } ?: "/proc"

    /**
     * Opened when the object is built, so construction throws if the file cannot be opened.
     */
    private val outputStream: FileOutputStream? = FileOutputStream("$folder/oem_gpio")

    fun close(): GPIO {
        outputStream?.close()
        return this
    }

    fun unset(ioName: String): GPIO {
        return set(ioName, false)
    }

    fun set(ioName: String, state: Boolean = true): GPIO {
        val value = if (state) "1" else "0"

        outputStream?.let {
            // The digit follows the name directly, with no separator or newline.
            val cmd = "$ioName$value".toByteArray(charset("UTF-8"))
            outputStream.write(cmd)
            outputStream.flush()
        }

        return this
    }

    fun get(ioName: String): Boolean {
        val file = "$folder/yx_gpio/gpio_$ioName"
        val inputStream = FileInputStream(file)
        val reader = BufferedReader(InputStreamReader(inputStream))
        // Any other first line, or none at all, reads as false.
        val state = reader.readLine() == "1"
        inputStream.close()
        return state
    }

    fun delay(millis: Long): GPIO {
        // At or below 100 ms the thread spins on the clock, so zero or negative values return at
        // once.
        if (millis > 100) {
            SystemClock.sleep(millis)
        } else {
            // Busy-wait for short delays
            val begin = System.currentTimeMillis()
            while (System.currentTimeMillis() - begin < millis) {
            }
        }

        return this
    }
}
