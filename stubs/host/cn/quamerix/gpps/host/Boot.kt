package cn.quamerix.gpps.host

import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start command's entry (./start): boots the program under Robolectric with the preferences
 * given as -Dgpps.pref.KEY=VALUE and the stand-in Bluetooth peripheral, then serves until stopped.
 */
@RunWith(RobolectricTestRunner::class)
class Boot {
    @Test
    fun serve() {
        val prefix = "gpps.pref."
        val prefs = System.getProperties().stringPropertyNames().filter { it.startsWith(prefix) }
            .associate { it.removePrefix(prefix) to System.getProperty(it) }
        BlePeripheral().start("GPPS".toByteArray())
        Device.boot(prefs)
        println("GPPS serves ws://localhost:8371/rpcBus; Ctrl-C stops it.")
        // Runs main-looper messages only every 100 ms, not as they arrive.
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(100)
        }
    }
}
