/*
 * Boots the program with Device.boot and talks to its WebSocket JSON-RPC server through Bus
 * clients. A wrong path is closed with code 1000 and a reason, while unknown methods and malformed
 * messages get JSON-RPC error objects. A closed client must drop its bluetooth scan observer, and
 * an attached USB device must be granted permission through the broadcast path.
 */
package cn.quamerix.gpps

import android.content.Context
import android.content.Intent
import android.hardware.usb.IUsbSerialReader
import android.hardware.usb.UsbDevice
import android.hardware.usb.UsbManager
import android.os.Looper

import cn.quamerix.gpps.host.Device
import cn.quamerix.gpps.module.bluetooth.Module

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    /**
     * Reduces an error answer to its code and message, so assertions can compare pairs.
     */
    private fun error(answer: JSONObject) = answer.getJSONObject("error").let { it.getInt("code") to it.getString("message") }

    @Test
    fun bootStartsTheServerThatRoutesByPath() {
        Device.boot(mapOf())
        val stray = Bus("nothing")
        stray.take(2) { false }
        assertEquals(1000 to "非法的路径: nothing", stray.closeCode to stray.closeReason)
        val answer = Bus().call("zigbee.status")
        // Values that parse as Int are compared as numbers and the rest as text, so the id 1 and
        // the version 2.0 can sit in one list.
        assertEquals(listOf("2.0", 1, "{}"), listOf("jsonrpc", "id", "result").map { answer.get(it).toString().toIntOrNull() ?: answer.get(it).toString() })
    }

    @Test
    fun theBusAnswersEachClientAndItsErrors() {
        Device.boot(mapOf())
        val (a, b) = Bus() to Bus()
        assertEquals(32601 to "Method not found", error(a.call("nosuch.method")))
        a.send("not json")
        assertEquals(32009 to "Parse error", error(a.take { it.has("error") }!!))
        a.send("""{"jsonrpc":"2.0","id":9}""")
        assertEquals(32600 to "Invalid Request", error(a.take { it.opt("id") == 9 }!!))
        assertTrue(b.call("zigbee.status").has("result"))
        assertEquals(null, a.take(1) { true })
    }

    @Test
    fun aClosedConnectionReleasesItsHandlers() {
        Device.boot(mapOf())
        val client = Bus()
        client.call("bluetooth.startScan")
        assertEquals(1, Module.scanningObservable.countObservers())
        client.closeBlocking()
        // The server notices the close on its own thread, so the count is polled up to 50 times,
        // 100 ms apart, about five seconds in all.
        for (i in 1..50) if (Module.scanningObservable.countObservers() > 0) Thread.sleep(100)
        assertEquals(0, Module.scanningObservable.countObservers())
    }

    @Test
    fun anAttachedUsbDeviceIsAskedForPermission() {
        val app = RuntimeEnvironment.getApplication()
        val device = UsbDevice.Builder("/dev/bus/usb/001/002", 0x1a86, 0x7523, 0, 0, 0, null, null, "1", arrayOf(), "1", false, false, false, false, false)
            .build(object : IUsbSerialReader.Stub() { override fun getSerial(packageName: String) = "1" })
        app.sendBroadcast(Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device))
        // The paused main looper runs the attach receiver only when idled, so permission is
        // checked after this.
        shadowOf(Looper.getMainLooper()).idle()
        val usb = app.getSystemService(Context.USB_SERVICE) as UsbManager
        assertTrue(usb.hasPermission(device))
    }
}
